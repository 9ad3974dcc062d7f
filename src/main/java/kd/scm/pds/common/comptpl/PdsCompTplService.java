/*
 * Embeds template component forms in a bill and keeps their data in step with it. afterBindData
 * shows one in-container form for each tplentry row that has a component key, and records all
 * their page ids in the page cache. afterDoOperation and beforeClose read those ids back to find
 * the live component views. After a successful save or submit, each component's data is stamped
 * with the bill id and saved. While any component has unsaved changes, closing is cancelled and
 * the user is asked to confirm.
 */
package kd.scm.pds.common.comptpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.TemplateUtil;

/**
 * 组件模板服务：在单据中显示模板的组件，随单据保存组件数据，组件数据有修改时关闭前确认
 */
public class PdsCompTplService implements IPdsCompTplService {

    /** 已显示组件的页面 id（逗号分隔）的页面缓存键 */
    private static final String COMP_PAGE_IDS = "pdsCompPageIds";

    @Override
    public void afterBindData(PdsCompTplContext context) {
        IFormView view = context.getView();
        DynamicObject bill = context.getModel().getDataEntity();
        List<String> pageIds = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("tplentry")) {
            String compKey = row.getString("tmp_bizobject");
            if (StringUtils.isBlank(compKey)) {
                continue;
            }
            // The page id is the bill page id, "_" and the component key, so page P with key abc
            // gives P_abc. The same component therefore always maps to the same page.
            String pageId = view.getPageId() + "_" + compKey;
            // The id is recorded even when the form is already open, so the cached list covers
            // every component after each bind.
            pageIds.add(pageId);
            // An already open page is not shown again, so binding again does not create duplicate
            // component forms.
            if (SessionManager.getCurrent().getView(pageId) != null) {
                continue;
            }
            AppCache.get("pds").put(pageId + "_unloadcompcount", "1");
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(compKey);
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            // The component receives the bill's primary key as the billid custom parameter.
            parameter.setCustomParam("billid", bill.getPkValue());
            DynamicObject compData = TemplateUtil.getCompData(bill, compKey);
            // When the bill has no component data for this key, the form is opened with a null pk
            // id.
            parameter.setPkId(compData == null ? null : compData.getPkValue());
            view.showForm(parameter);
        }
        // The cached value is replaced on every bind and is comma-joined. It is empty when no row
        // has a component key.
        context.getCache().put(COMP_PAGE_IDS, String.join(",", pageIds));
    }

    @Override
    public void afterDoOperation(PdsCompTplContext context) {
        AfterDoOperationEventArgs args = context.getAfterDoOperationEventArgs();
        OperationResult result = args.getOperationResult();
        // Only a successful save or submit goes on; any other operation, a missing result or a
        // failed result leaves the component data untouched.
        if (!("save".equals(args.getOperateKey()) || "submit".equals(args.getOperateKey())) || result == null
                || !result.isSuccess()) {
            return;
        }
        // The bill id is read after the operation has succeeded, so it is the id of the bill that
        // was just saved or submitted.
        Object billId = context.getModel().getDataEntity().getPkValue();
        for (IFormView compView : getCompViews(context)) {
            DynamicObject compData = compView.getModel().getDataEntity();
            // billid is written only when the component entity declares that property.
            if (compData.getDataEntityType().getProperties().get("billid") != null) {
                compData.set("billid", billId);
            }
            SaveServiceHelper.save(new DynamicObject[] {compData});
            // Clearing the changed flag stops beforeClose from asking again about data that was
            // just saved.
            compView.getModel().setDataChanged(false);
        }
    }

    @Override
    public void beforeClose(PdsCompTplContext context) {
        for (IFormView compView : getCompViews(context)) {
            // The first changed component cancels the close and shows one Yes/No confirm; the
            // answer goes to the callback key pdsCompDataChangeCallBackKey.
            if (compView.getModel().getDataChanged()) {
                context.getBeforeCloseEvent().setCancel(true);
                context.getView().showConfirm(ResManager.loadKDString("组件数据已修改，是否放弃修改并关闭？",
                        "PdsCompTplService_0", "scm-pds-common"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("pdsCompDataChangeCallBackKey"));
                return;
            }
        }
    }

    private static List<IFormView> getCompViews(PdsCompTplContext context) {
        List<IFormView> views = new ArrayList<>();
        String pageIds = context.getCache().get(COMP_PAGE_IDS);
        // A missing cache entry gives no views, and pages that are no longer open are dropped by
        // the null check below.
        for (String pageId : pageIds == null ? new String[0] : pageIds.split(",")) {
            IFormView compView = SessionManager.getCurrent().getView(pageId);
            if (compView != null) {
                views.add(compView);
            }
        }
        return views;
    }
}
