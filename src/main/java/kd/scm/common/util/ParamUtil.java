/*
 * Reads one application parameter by app id and key through the platform's system parameter
 * service and returns the value unchanged.
 */
package kd.scm.common.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具
 */
public class ParamUtil {

    private ParamUtil() {
    }

    /**
     * 应用参数值，没有时为 null
     */
    public static Object getParamObj(String appId, String paramKey) {
        return SystemParamServiceHelper.getAppParameter(appId, paramKey);
    }
}
