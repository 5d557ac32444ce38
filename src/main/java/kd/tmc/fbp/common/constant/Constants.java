/*
 * Shared BigDecimal constants for zero, one, minus one, one hundred and ten thousand.
 */
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/**
 * 常用数值常量
 */
public class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    public static final BigDecimal ONE = BigDecimal.ONE;

    /**
     * Minus one, for example to flip a sign with multiply.
     */
    public static final BigDecimal _ONE = new BigDecimal(-1);

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    public static final BigDecimal TEN_THOUSAND = new BigDecimal(10000);
}
