/*
 * Adds bill ids to, or removes them from, the voucher whitelist through DapBuildVoucherCommonUtil,
 * logging the inputs first. A false result or any exception is only logged, so callers get no
 * return value or exception to act on.
 */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 凭证辅助类
 */
public class VoucherHelper {

    private static Log logger = LogFactory.getLog(VoucherHelper.class);

    /**
     * 凭证白名单控制
     * @param billName 单据实体编码
     * @param op 单据操作
     * @param ids 操作单据id集合
     * @param billAndMainOrgId 当前单据的主业务组织在录入单据对应的组织类型上对应的主体
     * @param isAdd true:写入白名单；false:删除白名单；
     */
    public static void voucherWhiteListOpe(String billName, String op, List<Long> ids, Map<Long, Long> billAndMainOrgId, boolean isAdd) {
        // An empty id list returns before the call is made or anything is logged.
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        // billAndMainOrgId must not be null, because its values are read here for the log line.
        // Ids and org ids are joined with "、".
        logger.info("voucherwhite param：billName：{}，ids：{}, billAndMainOrgId：{}", billName, ids.stream().map(String::valueOf).collect(Collectors.joining("、")),
                billAndMainOrgId.values().stream().map(String::valueOf).collect(Collectors.joining("、")));
        try {
            // 参数值描述：1、单据类型；2、操作类型；3、单据id集合；4、单据与主组织映射；5、执行类型
            Boolean result = DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billName, op, ids, billAndMainOrgId, isAdd ? DapBuildVoucherCommonUtil.executeType.INSERTWRITE : DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
            if (!result) {
                logger.error("voucherWhiteListOpe fail");
            }
        }catch (Exception e){
            // Any exception from the call is caught and logged with its stack trace, and is never
            // rethrown.
            logger.error("voucherWhiteListOpe error:{}", ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }
}
