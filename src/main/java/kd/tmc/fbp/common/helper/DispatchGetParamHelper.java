/*
 * Reads a system parameter from the tda app's tadSysParamService and returns null when the call
 * fails.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class DispatchGetParamHelper {

    private static final Log logger = LogFactory.getLog(DispatchGetParamHelper.class);

    public static <T> T getParamValue(String paramName, Class<T> clazz){
        try {
            // The cast to T is unchecked, so a value of another type fails only where the caller
            // uses it.
            return (T) DispatchServiceHelper.invokeBizService("tmc", "tda",
                    "tadSysParamService", "getSysParamValue",  new Object[]{paramName});
        } catch (Exception e) {
            logger.error("获取参数值异常", e);
            // Any exception is logged and turned into null, so callers supply their own default.
            return null;
        }
    }

}
