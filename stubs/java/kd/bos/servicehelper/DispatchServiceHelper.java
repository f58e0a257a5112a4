// Stand-in of the host platform's service dispatch: calls the stand-in services of other modules.
package kd.bos.servicehelper;

import standin.Services;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        return Services.invoke(serviceName + "." + methodName, params);
    }
}
