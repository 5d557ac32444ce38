/*
 * Lists the message task types, each mapped to the string stored in TmcMQParam.type.
 */
package kd.tmc.fbp.common.mq;

import java.util.Arrays;

public enum TmcMQTypeEnum {

    ASYNC_DEL_TRANSDETAIL("asyncdeletetransdetail"),

    AUTO_ASYNC_DEL_RECPAY("autoasyncdeleterecpay");


    private String type;

    public String getType() {
        return type;
    }

    TmcMQTypeEnum(String type) {
        this.type = type;
    }

    /**
     * 通过类型值获取枚举对象
     *
     * @param type
     * @return
     */
    public static TmcMQTypeEnum getEnum(String type) {
        // Linear scan by exact, case-sensitive match; an unknown or null string returns null.
        return Arrays.stream(TmcMQTypeEnum.values()).filter(e -> e.type.equals(type)).findFirst()
            .orElse(null);
    }

}
