/*
 * Forwards the bill's form events to component template services. For each operation, bind,
 * property change and close event, it builds a fresh context holding the view, model, entity id
 * and page cache. It attaches the event to that context, asks PdsCompTplServiceFactory for the
 * services that match it and calls the corresponding hook on each service in list order. A
 * confirmation callback and a page-cache flag let the close go through without the data-change
 * check.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.scm.pds.common.comptpl.IPdsCompTplService;
import kd.scm.pds.common.comptpl.PdsCompTplContext;
import kd.scm.pds.common.comptpl.PdsCompTplServiceFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * 业务组件模板。
 */
@SdkPublic
public class PdsBillCompTplEdit extends AbstractBillPlugIn {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		PdsCompTplContext context = this.createContext();

		context.setBeforeDoOperationEventArgs(evt);

		// Services are looked up on every event from the new context, so the list can differ by
		// event type.
		List<IPdsCompTplService> serviceList = PdsCompTplServiceFactory.getService(context);

		for (IPdsCompTplService service : serviceList) {
			service.beforeDoOperation(context);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEvt) {
		super.afterDoOperation(afterDoOperationEvt);
		PdsCompTplContext context = this.createContext();

		context.setAfterDoOperationEventArgs(afterDoOperationEvt);

		List<IPdsCompTplService> serviceList = PdsCompTplServiceFactory.getService(context);

		for (IPdsCompTplService service : serviceList) {
			service.afterDoOperation(context);
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);

		PdsCompTplContext context = this.createContext();
		context.setEventObj(e);
		List<IPdsCompTplService> serviceList = PdsCompTplServiceFactory.getService(context);

		for (IPdsCompTplService service : serviceList) {
			service.beforeBindData(context);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		PdsCompTplContext context = this.createContext();
		context.setEventObj(e);
		List<IPdsCompTplService> serviceList = PdsCompTplServiceFactory.getService(context);

		for (IPdsCompTplService service : serviceList) {
			service.afterBindData(context);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		PdsCompTplContext context = this.createContext();

		context.setPropertyChangeArgs(e);
		List<IPdsCompTplService> serviceList = PdsCompTplServiceFactory.getService(context);

		for (IPdsCompTplService service : serviceList) {
			service.propertyChanged(context);
		}
	}

	/**
	 * A new context is built per event; the page cache is the only state given here that lasts
	 * beyond one event.
	 */
	public PdsCompTplContext createContext() {
		PdsCompTplContext context = new PdsCompTplContext();
		IFormView view = this.getView();
		context.setEntityKey(view.getEntityId());

		context.setView(view);
		context.setModel(view.getModel());
		context.setCache(this.getPageCache());

		return context;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// A value of "1" means the user already confirmed closing, so the data-change check is off
		// and no service sees this close.
		String callBackId = this.getPageCache().get("pdsCompDataChangeCallBackKey");
		if ("1".equals(callBackId)) {
			e.setCheckDataChange(false);
			return;
		}
		PdsCompTplContext context = this.createContext();
		context.setBeforeCloseEvent(e);

		List<IPdsCompTplService> serviceList = PdsCompTplServiceFactory.getService(context);

		for (IPdsCompTplService service : serviceList) {
			service.beforeClose(context);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String actionId = messageBoxClosedEvent.getCallBackId();
		// Reacts only to a "Yes" answer on a message box whose callback id is
		// pdsCompDataChangeCallBackKey.
		if ("pdsCompDataChangeCallBackKey".equals(actionId)
				&& "Yes".equals(messageBoxClosedEvent.getResult().name())) {
			// The flag must be in the cache before close(), since close() runs beforeClosed again
			// and that is where the flag is read.
			this.getPageCache().put("pdsCompDataChangeCallBackKey", "1");
			this.getView().close();
		}
	}
}
