/*
 * Serializable class that declares nothing beyond its serial version id.
 */
package kd.tmc.fbp.common.model;

import java.io.Serializable;

/**
 * 外汇报价
 */
public class ForexQuoteInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
