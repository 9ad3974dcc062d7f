/*
 * Drives a message-sending bill by building a fresh PdsMessageContext from the view and current
 * data entity for each event and handing it to PdsMessageFacade or PdsMessageUtils. New data gets
 * base info, and bills with a blank or saved status also load publisher and portal message before
 * binding. After binding it hides tab pages 1 to 25, then initializes suppliers, letter templates,
 * visibility and pages, and maps "billstatus" onto the bill view status. Send and submit save
 * first and are cancelled if the send type fails verification. Successful state-changing
 * operations trigger a refresh, and F7 filtering and tree clicks are routed through listeners
 * registered here.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.pds.common.attach.AttachmentUtils;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.message.PdsMessageContext;
import kd.scm.pds.common.message.PdsMessageFacade;
import kd.scm.pds.common.message.PdsMessageUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 消息发送助手插件
 *
 */
public class PdsMessageSendAssist extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeClickListener {

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        PdsMessageContext context = createContext();
        PdsMessageFacade.initBaseInfo(context);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        if (isEdit()) {
            PdsMessageContext context = createContext();
            PdsMessageFacade.initPublisher(context);
            PdsMessageFacade.initPortalMessage(context);
            // Pushes the initialized values to the client and then clears the change flag, so
            // values written during initialization do not mark the bill as modified.
            getView().sendFormAction(getView());
            getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        // 隐藏页签1至25
        for (int i = 1 ; i <= 25 ; i++) {
            getView().setVisible(false, "tabpageap" + i);
        }

        // Runs after all 25 tab pages are hidden, so any tab page visible afterwards has to be
        // made visible again by these calls or by later code.
        PdsMessageContext context = createContext();
        PdsMessageFacade.initSupplier(context);
        PdsMessageFacade.initLettersTpl(context);
        PdsMessageFacade.initVisible(context);
        PdsMessageFacade.initPage(context);

        // 初始化单据的状态设置
        setBillStatus();

        getView().sendFormAction(getView());
        getModel().setDataChanged(false);

    }

    /**
     * 初始化单据的状态设置，将单据状态数据转换成billview的单据状态
     */
    private void setBillStatus() {
        IDataModel model = getModel();
        IFormView view = getView();
        IDataEntityProperty property = model.getProperty("billstatus");
        // Applies only when the model has a "billstatus" property and the view is a bill view;
        // otherwise the bill view status is not touched.
        if (property != null && view instanceof IBillView) {
            IBillView billView = (IBillView) view;
            // A view-mode form always shows as VIEW, whatever the stored status.
            if (view.getFormShowParameter().getStatus() == OperationStatus.VIEW) {
                billView.setBillStatus(BillOperationStatus.VIEW);
            }
            else {
                String value = (String) model.getValue("billstatus");
                if (BillStatusEnum.SAVE.getVal().equals(value)) {
                    // A saved bill loaded from the database is EDIT, while a saved bill not yet
                    // stored is ADDNEW.
                    boolean bFromDb = model.getDataEntity().getDataEntityState().getFromDatabase();
                    if (bFromDb) {
                        billView.setBillStatus(BillOperationStatus.EDIT);
                    }
                    else {
                        billView.setBillStatus(BillOperationStatus.ADDNEW);
                    }
                }
                else if (BillStatusEnum.SUBMIT.getVal().equals(value)) {
                    billView.setBillStatus(BillOperationStatus.SUBMIT);
                }
                else if (BillStatusEnum.AUDIT.getVal().equals(value)) {
                    billView.setBillStatus(BillOperationStatus.AUDIT);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
        case "refresh":
            PdsMessageUtils.resetCachedPageIds(createContext());
            break;
        case "save":
            PdsMessageUtils.setNoticeContentSaveStatus(createContext());
            break;
        case "send":
        case "submit":
            // 保存后验证发布类型必填
            SaveServiceHelper.save(new DynamicObject[] { getModel().getDataEntity(true) });
            PdsMessageUtils.setNoticeContentSaveStatus(createContext());
            if (!PdsMessageFacade.verifySendType(createContext())) {
                args.setCancel(true);
                return;
            }
            break;
        case "buildmsg":
            // Build-message is handled entirely here: content is shown, the save button revealed,
            // the operation cancelled so it does not run further, and the change flag cleared.
            PdsMessageFacade.showDocContent(createContext());
            getView().setVisible(Boolean.TRUE, "bar_save");
            args.setCancel(true);
            getModel().setDataChanged(false);
            break;
        case "batchfillattach":
            AttachmentUtils.batchFillAttach(getView(), "supplierentry", "attachment");
        default:
            break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult(); // 操作结果
        switch (opKey) {
        case "send":
        case "audit":
        case "resend":
        case "unaudit":
        case "submit":
        case "unsubmit":
            // The refresh goes back through beforeDoOperation, where the "refresh" case resets the
            // cached page ids.
            if (null != result && result.isSuccess()) {
                getView().invokeOperation("refresh");
            }
            break;
        default:
            break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // Every property change goes to the facade with a newly built context; this plugin does no
        // filtering by field.
        PdsMessageFacade.propertyChangeHandle(createContext(), args);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs args) {
        super.afterDeleteRow(args);
        // After any row is deleted, the document content is shown again through showDocContent.
        PdsMessageFacade.showDocContent(createContext());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7Evt) {
        PdsMessageFacade.setBeforeF7Filter(createContext(), beforeF7Evt, getModel().getDataEntity(true));
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeNodeId = (String) evt.getNodeId();
        // Clicks with a null id or an id listed in TREE_KEYS are ignored.
        if (null == treeNodeId || PdsMessageConstant.TREE_KEYS().contains(treeNodeId)) {
            return;
        }
        PdsMessageContext context = createContext();
        // While the bill is in saved status, the notice content save status is recorded before the
        // facade switches to the clicked node.
        if (BillStatusEnum.SAVE.getVal().equals(context.getBillObj().getString("billstatus"))) {
            PdsMessageUtils.setNoticeContentSaveStatus(context);
        }
        PdsMessageFacade.treeNodeClick(context, treeNodeId);
        TreeNodeClickListener.super.treeNodeClick(evt);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        registerListenerTpl();
        BasedataEdit supplier = (BasedataEdit) getView().getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        TreeView tv = (TreeView) getView().getControl("treeviewap");
        tv.addTreeNodeClickListener(this);
    }

    /**
     * 注册模板过滤事件
     */
    private void registerListenerTpl() {
        // Template controls are keyed by the business type joined with a template type; keys with
        // no control on the form are skipped.
        String[] bizTypes = PdsMessageUtils.getBizTypes(getModel().getDataEntity(true));
        if (null == bizTypes || bizTypes.length <= 0) {
            return;
        }
        for (String bizType : bizTypes) {
            for (String tplType : PdsMessageConstant.TPL_TYPES()) {
                BasedataEdit tplBd = (BasedataEdit) getView().getControl(bizType + tplType);
                if (null != tplBd) {
                    tplBd.addBeforeF7SelectListener(this);
                }
            }
        }
    }

    /**
     * create PdsMessageContext
     *
     * @return create context
     */
    private PdsMessageContext createContext() {
        // Each call returns a new context, so no state is shared between events through it.
        PdsMessageContext context = new PdsMessageContext();
        context.setView(getView());
        DynamicObject billObj = this.getModel().getDataEntity(true);
        context.setBillObj(billObj);

        String srcBillType = PdsMessageUtils.getSrcBillType(context);
        PdsMessageUtils.getSrcBillId(context);

        // Only decision or contract source bills set the show-winner-detail flag. The letter type
        // comes from the "letterstype" custom parameter, or else from the first supplier row. A
        // PREWIN type reads "preonlyshowwindetail", and any other type reads "onlyshowwindetail".
        if ("src_decision".equals(srcBillType) || "src_contract".equals(srcBillType)) {
            String letterType = PdsCommonUtils.object2String(PdsCommonUtils.getCustomParamValue(context.getView(), "letterstype"), "");
            if (StringUtils.isBlank(letterType)) {
                DynamicObjectCollection rows = context.getView().getModel().getEntryEntity("supplierentry");
                if (null != rows && rows.size() > 0) {
                    letterType = rows.get(0).getString("supletterstype");
                }
            }
            String showWinDetailKey = "onlyshowwindetail";
            if (PdsLettersTypeEnum.PREWIN.getVal().equals(letterType)) {
                showWinDetailKey = "preonlyshowwindetail";
            }
            context.setOnlyShowWinDetail(billObj.getBoolean(showWinDetailKey));
        }

        return context;
    }

    public boolean isEdit() {
        // A blank status, as on a new bill, or a saved status counts as editable; submitted and
        // audited bills do not.
        String billStatus = getModel().getDataEntity().getString("billstatus");
        return StringUtils.isBlank(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus);

    }

}
