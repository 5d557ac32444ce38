/*
 * Holds the database routes used for data access: two routes looked up by name and the platform's
 * metadata route.
 */
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {

    public static final DBRoute TMC = DBRoute.of("tmc");

    public static final DBRoute TC = DBRoute.of("tc");

    public static final DBRoute META = DBRoute.meta;
}
