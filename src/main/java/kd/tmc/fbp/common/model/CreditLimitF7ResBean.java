package kd.tmc.fbp.common.model;

import java.io.Serializable;

/**
 * 授信额度校验结果
 */
public class CreditLimitF7ResBean implements Serializable {

    private static final long serialVersionUID = 1L;
}
