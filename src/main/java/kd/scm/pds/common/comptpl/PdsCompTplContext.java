/*
 * Carries what a component-template service needs for one event: the entity key, the bill's view,
 * model and page cache, and the event arguments. Each argument field is filled by the caller, and
 * the shown services read only the one that belongs to the event they handle. For example,
 * getBeforeCloseEvent is read only inside beforeClose and getAfterDoOperationEventArgs only inside
 * afterDoOperation. PdsCompTplService keeps its component page ids in the page cache so they carry
 * over from afterBindData to the later events.
 */
package kd.scm.pds.common.comptpl;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 组件模板服务上下文：单据界面与当前事件
 */
public class PdsCompTplContext {

    private String entityKey;
    private IFormView view;
    /**
     * The factory and PdsCompTplService read the bill entity and its entity type from this model,
     * so it must be set before any event is dispatched.
     */
    private IDataModel model;
    /**
     * PdsCompTplService stores the shown component page ids here; later events find the same pages
     * only if the same cache is passed.
     */
    private IPageCache cache;
    private BeforeDoOperationEventArgs beforeDoOperationEventArgs;
    /**
     * PdsCompTplService.afterDoOperation reads the operate key and the operation result from this,
     * so it must be set for that event.
     */
    private AfterDoOperationEventArgs afterDoOperationEventArgs;
    /**
     * Plain event object, for events that have no dedicated argument field here.
     */
    private EventObject eventObj;
    private PropertyChangedArgs propertyChangeArgs;
    /**
     * PdsCompTplService.beforeClose calls setCancel on this, so it must be set whenever
     * beforeClose is dispatched.
     */
    private BeforeClosedEvent beforeCloseEvent;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }

    public IPageCache getCache() {
        return cache;
    }

    public void setCache(IPageCache cache) {
        this.cache = cache;
    }

    public BeforeDoOperationEventArgs getBeforeDoOperationEventArgs() {
        return beforeDoOperationEventArgs;
    }

    public void setBeforeDoOperationEventArgs(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        this.beforeDoOperationEventArgs = beforeDoOperationEventArgs;
    }

    public AfterDoOperationEventArgs getAfterDoOperationEventArgs() {
        return afterDoOperationEventArgs;
    }

    public void setAfterDoOperationEventArgs(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        this.afterDoOperationEventArgs = afterDoOperationEventArgs;
    }

    public EventObject getEventObj() {
        return eventObj;
    }

    public void setEventObj(EventObject eventObj) {
        this.eventObj = eventObj;
    }

    public PropertyChangedArgs getPropertyChangeArgs() {
        return propertyChangeArgs;
    }

    public void setPropertyChangeArgs(PropertyChangedArgs propertyChangeArgs) {
        this.propertyChangeArgs = propertyChangeArgs;
    }

    public BeforeClosedEvent getBeforeCloseEvent() {
        return beforeCloseEvent;
    }

    public void setBeforeCloseEvent(BeforeClosedEvent beforeCloseEvent) {
        this.beforeCloseEvent = beforeCloseEvent;
    }
}
