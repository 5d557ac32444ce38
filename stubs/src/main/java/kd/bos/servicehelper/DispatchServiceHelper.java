// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: routes (app, service) to an in-process replacement and calls its method by name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.service.creditm.CreditService;
import kd.bos.service.tda.TadSysParamService;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        register("tda", "tadSysParamService", new TadSysParamService());
        register("creditm", "creditService", new CreditService());
    }

    /** Setup member: makes a service reachable as (app, service), as the host's deployment would. */
    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "/" + serviceName, service);
    }

    /**
     * cloudId is not used here: the service is found by app and service name alone, and the first
     * public method with that name and parameter count is called in this JVM, whereas the platform
     * routes the call through its service dispatch to the named cloud and app.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = SERVICES.get(appId + "/" + serviceName);
        if (service == null) {
            throw new KDBizException("No service " + serviceName + " in app " + appId + ".");
        }
        int count = params == null ? 0 : params.length;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == count) {
                try {
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new KDBizException(String.valueOf(e.getCause()));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException("No method " + methodName + " with " + count + " parameters in service " + serviceName + ".");
    }
}
