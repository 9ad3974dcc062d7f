/*
 * Defines the bill-form events a component-template service can receive. Every method defaults to
 * doing nothing, so an implementation overrides only the events it handles and reads the event
 * data from the context.
 */
package kd.scm.pds.common.comptpl;

/**
 * 组件模板服务：单据事件分发到服务，服务只处理它关心的事件
 */
public interface IPdsCompTplService {

    default void beforeDoOperation(PdsCompTplContext context) {
    }

    default void afterDoOperation(PdsCompTplContext context) {
    }

    default void beforeBindData(PdsCompTplContext context) {
    }

    default void afterBindData(PdsCompTplContext context) {
    }

    default void propertyChanged(PdsCompTplContext context) {
    }

    default void beforeClose(PdsCompTplContext context) {
    }
}
