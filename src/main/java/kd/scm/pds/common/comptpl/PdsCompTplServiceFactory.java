/*
 * Returns the services for a bill: one new PdsCompTplService when the model's entity type declares
 * a tplentry property, otherwise an empty list. Callers can therefore always iterate the result.
 */
package kd.scm.pds.common.comptpl;

import java.util.ArrayList;
import java.util.List;

/**
 * 组件模板服务工厂
 */
public class PdsCompTplServiceFactory {

    private PdsCompTplServiceFactory() {
    }

    /**
     * 单据有组件模板分录（tplentry）时为组件模板服务，否则为空列表
     */
    public static List<IPdsCompTplService> getService(PdsCompTplContext context) {
        List<IPdsCompTplService> services = new ArrayList<>(1);
        if (context.getModel().getDataEntityType().getProperties().get("tplentry") != null) {
            services.add(new PdsCompTplService());
        }
        return services;
    }
}
