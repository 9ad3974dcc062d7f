/*
 * Embeds a component template form in a parent bill and keeps the two in step. Before binding, it
 * shows a loading mask and registers the "dataLoadedCallBack" client callback, which
 * clientCallBack uses to hide the mask. It then copies the organisation, a project id and the bill
 * number from the live parent page into this form. After binding, it decrements a per-page counter
 * of components still loading, kept as a string in the shared "pds" app cache, and clears the
 * dirty flag. On save or submit, the header "parentid" is written into every row of each entry
 * listed by getEntryParentIdMap, and afterDoOperation hides the loading mask again.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 组件模板编辑插件
 *
 */
public class PdsCompTplEdit extends AbstractBillPlugIn {

    private static Log log = LogFactory.getLog(PdsCompTplEdit.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Only embedded forms go on; a form opened on its own has no parent and skips the loading
        // mask and the copied values.
        IFormView parentView = this.getView().getParentView();

        if (null == parentView) {
            return;
        }

        // The mask stays up until the client reports "dataLoadedCallBack", handled in
        // clientCallBack, or until an operation finishes in afterDoOperation.
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "PdsCompTplEdit_0", "scm-pds-formplugin", new Object[0])));
        this.getView().addClientCallBack("dataLoadedCallBack");

        // 前置界面标识
        String pageId = parentView.getPageId();
        // The parent reference held by this view is re-resolved through the session by page id so
        // the data read below comes from the current parent view; if the session no longer has it,
        // nothing is copied.
        parentView = SessionManager.getCurrent().getView(pageId);
        if (null == parentView) {
            return;
        }
        //设置组织单元
        setMainOrg(parentView);
    }

    @Override
    public void afterBindData( EventObject e ) {
        super.afterBindData( e );
        IFormView parentView = this.getView().getParentView();

        if (null == parentView) {
            return;
        }
        // 前置界面标识
        String pageId = parentView.getPageId();
        parentView = SessionManager.getCurrent().getView(pageId);
        if ( null == parentView ) {
            return;
        }

        // 加载未完成且未被加载的组件数量
        String compKey = this.getView().getEntityId();
        // The key joins the parent page id, this form's entity id and a fixed suffix, for example
        // page "p1" and entity "abc" give "p1_abc_unloadcompcount".
        String cacheKey = pageId + "_" + compKey + "_" + "unloadcompcount";
        String unloadComp_count = getCache().get(cacheKey, String.class);
        // Only an existing counter is changed: a stored "3" becomes "2", and when no key is
        // present, nothing is written.
        if ( null != unloadComp_count ) {
            Integer compCount = Integer.parseInt(unloadComp_count);
            -- compCount;
            getCache().put( cacheKey, String.valueOf(compCount) ); 
        }
        // Values set during binding, such as mainorg from setMainOrg, would otherwise leave the
        // model marked as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * 设置组织单元
     *
     * @param parentView 前置界面
     */
    private void setMainOrg(IFormView parentView) {
        // 前置界面数据
        DynamicObject obj = parentView.getModel().getDataEntity();

        // The parent entity may lack an "org" property, so the lookup is guarded; a failure or an
        // empty org leaves all three fields unset.
        DynamicObject org = null;

        try {
            org = obj.getDynamicObject("org");
        } catch (Exception e) {
            log.warn("getDynamicObject org failed", e);
        }

        if (null == org) {
            return;
        }

        // 设置组织单元
        this.getModel().setValue("mainorg", org.getPkValue());
        // mainorg is already set at this point, so a failure on the project or bill number only
        // loses those two values.
        try {
            this.getModel().setValue("projectf7", getProjectId(parentView, obj));
            this.getModel().setValue("compbillno", obj.get("billno"));
        } catch (Exception e) {
            log.warn("setValue projectF7/compBillNo failed", e);
        }
    }

    /**
     * 获取项目id
     *
     * @return 项目id
     */
    private Object getProjectId(IFormView parentView, DynamicObject obj) {
        // Parents listed by getNotProjectBill carry a "project" field whose key is used, with 0L
        // when it is empty; any other parent is itself the project, so its own primary key is
        // returned.
        if (PdsCommonUtils.getNotProjectBill().contains(parentView.getEntityId())) {
            DynamicObject projectObj = null;
            try {
                projectObj = obj.getDynamicObject("project");
            } catch (Exception e) {
                log.warn("getDynamicObject project failed", e);
            }
            if (null == projectObj) {
                return 0L;
            }
            return projectObj.getPkValue();
        }
        return obj.getPkValue();
    }

    @Override
    public void beforeDoOperation( BeforeDoOperationEventArgs beforeDoOperationEvent ) {
        super.beforeDoOperation( beforeDoOperationEvent );
        AbstractOperate operate = (AbstractOperate) beforeDoOperationEvent.getSource();
        String operateKey = operate.getOperateKey();
        // "save" falls through to "submit", so both operations stamp the parent id on the entries.
        switch (operateKey) {
            // 保存
            case "save":
                // 提交
            case "submit":
                setEntryParentId();
                // If another handler has already cancelled the operation, the loading mask is
                // hidden here instead of being left to afterDoOperation.
                if (beforeDoOperationEvent.isCancel()) {
                    this.getView().hideLoading();
                }
                break;

            default:
                break;
        }
    }

    /**
     * 给组件分录的父id赋值
     */
    protected void setEntryParentId() {
        IFormView parentView = getView().getParentView();
        if (null == parentView) {
            return;
        }
        // Read per call, so a subclass that overrides getEntryParentIdMap changes which entries
        // and fields are filled.
        Map<String, String> entry_parentIdMap = getEntryParentIdMap();
        IDataModel model = getModel();
        if (!model.isDataLoaded()) {
            return;
        }

        // Every row of every mapped entry gets the same header value; for example, a 3-row
        // "entryentity" has "entryparentid" set at rows 0, 1 and 2.
        Object parentIdVal = model.getDataEntity().getString("parentid");
        for (Map.Entry<String, String> entry_parentIdEntry : entry_parentIdMap.entrySet()) {
            try {
                String entryKey = entry_parentIdEntry.getKey();
                DynamicObjectCollection cols = model.getEntryEntity(entryKey);

                // 如果没有父分录id，直接跳过
                String parentIdKey = entry_parentIdEntry.getValue();
                if (null == parentIdKey) {
                    continue;
                }
                int rowCount = cols.size();
                for (int i = 0; i < rowCount; i++) {
                    model.setValue(parentIdKey, parentIdVal, i);
                }
            } catch (Exception e) {
                log.debug("setEntryParentId failed", e);
            }
        }
    }

    @Override
    public void afterDoOperation(
            AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        this.getView().hideLoading();
    }

    /**
     * 获取分录与父id控件的映射
     *
     * @return 分录标识与父id字段的映射
     */
    protected Map<String, String> getEntryParentIdMap() {
        // Holds the single default pair; subclasses can override this method to return more
        // entry-to-field pairs, and a null field name makes setEntryParentId skip that entry.
        Map<String, String> entry_parentIdMap = new HashMap<String, String>(4);
        entry_parentIdMap.put("entryentity", "entryparentid");
        return entry_parentIdMap;
    }

    public void clientCallBack(ClientCallBackEvent e) {
        if ("dataLoadedCallBack".equals(e.getName())) {
            this.getView().hideLoading();
        }
    }

    /**
     * The application cache named "pds" holds the unloaded-component counters that afterBindData
     * reads and rewrites.
     */
    public IAppCache getCache() {
        return AppCache.get("pds");
    }
}
