/*
 * Business exception for this module; its constructor hands the error code and the message
 * arguments straight to KDBizException.
 */
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * 资金云业务异常
 */
public class TmcBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }
}
