/*
 * Fills a component-picking dialog and writes the picked components back into a bill. On new data,
 * entryentity gets one row per pds_compreg record that passes an extension filter built from the
 * parent view. On confirm or doconfirm, the selected rows' components replace the bill's tplentry
 * rows for its current template, and the bill is saved. The dialog returns the component ids to
 * the parent and closes only after updateTemplateData returns true. The bill to update comes from
 * the entitykey and billid custom parameters.
 */
package kd.scm.pds.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.extfilter.ExtFilterUtils;
import kd.scm.pds.common.util.PdsCommonUtils;
import kd.scm.pds.common.util.TemplateUtil;

public class PdsTplSetPlugin extends AbstractFormPlugin{

    @Override
    public void afterCreateNewData(EventObject e){
    	super.afterCreateNewData(e);
        createCompData();
    }

    /**
     * Row index i also serves as the row count: three loaded records set rows 0, 1 and 2 in the
     * setter and one batch call creates them, while zero records create no rows.
     */
    private void createCompData(){
        // An invalid parent bill type leaves the grid empty without running any query.
        if (!PdsCommonUtils.isValidBillType(this.getView().getParentView())) {
			return;
		}
        Map<String, Object> paramMap = this.getView().getFormShowParameter().getCustomParams();
        // The parent's data entity is placed under project in the custom parameters so the
        // extension filter can use it.
        paramMap.put("project", this.getView().getParentView().getModel().getDataEntity());
    	// A null filter reaches load as a null filter array instead of having toArray called on
    	// it; records come back sorted by number.
    	QFilter qfilter = ExtFilterUtils.getExtQFilters("pds_extfilter", "pds_compreg_filter",
                this.getView().getParentView(), paramMap);
    	DynamicObject[] objs = BusinessDataServiceHelper.load("pds_compreg","id,sourcetype,srctype,purorg",
                qfilter == null ? null : qfilter.toArray(), "number");
    	
        int i = 0;
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter ts = new TableValueSetter(new String[0]);
        for(DynamicObject col : objs){
        	ts.set("component",col.get("id"),i);
            ts.set("sourcetype",col.get("sourcetype"),i);
            ts.set("srctype",col.get("srctype"),i);
            ts.set("purorg",col.get("purorg"),i);
            i++;
        }
        if(i > 0){
        	model.batchCreateNewEntryRow("entryentity", ts);
        }    
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
    	super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        if ("confirm".equals(operateKey) || "doconfirm".equals(operateKey)) {
            EntryGrid entry = (EntryGrid)this.getView().getControl("entryentity");
            int[] selRows = entry.getSelectRows();
            if (selRows.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("请选择一条数据。", "PdsTplSetPlugin_0", "scm-pds-formplugin", new Object[0]));
                return;
            }
            List<DynamicObject> componentList = new ArrayList<DynamicObject>(selRows.length);
            List<Object> componentIdList = new ArrayList<Object>(selRows.length);
            // Rows with an empty component are skipped, so both lists may be shorter than selRows;
            // the ids keep the selection order.
            for (int selRow : selRows) {
                DynamicObject component = (DynamicObject)this.getModel().getValue("component", selRow);
                if (null == component) {
                    continue;
                }
                componentIdList.add(component.getPkValue());
                componentList.add(component);
            }
            // Saves before returning the ids and closing the view; when nothing can be saved the
            // dialog stays open.
            if (!this.updateTemplateData(componentList)) {
                return;
            }
            Map<String, Object> returnData = new HashMap<String, Object>();
            returnData.put("componentId", componentIdList);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
    
    /**
     * Replaces the bill's tplentry rows for the current template with the selected components,
     * then saves. It does nothing when entitykey is missing or billid is zero, and returns false
     * without saving when the bill does not load, has no template or has a row without one.
     */
    private boolean updateTemplateData(List<DynamicObject> componentList) {
        // Without entitykey or a nonzero billid there is no bill to update, so true is returned
        // and confirm goes on to close the dialog.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        Object entityKey = params.get("entitykey");
        if (null == entityKey) {
            return true;
        }
        long billId = PdsCommonUtils.object2Long(params.get("billid"));
        if (billId == 0L) {
            return true;
        }
        // A new empty object is made only to get the entity's DynamicObjectType, which loadSingle
        // needs to load the saved bill by id.
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject(entityKey.toString());
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(billId, billObj.getDynamicObjectType());
        if (null == obj) {
            return false;
        }
        DynamicObject currTemplate = obj.getDynamicObject("template");
        if(null == currTemplate){
        	this.getView().showMessage(ResManager.loadKDString("模板为空，无法选择组件。", "PdsTplSetPlugin_1", "scm-pds-formplugin", new Object[0]));
        	return false;
        }
        // Template ids are compared as strings, so tmp_template pks, srctplid values and the
        // current template pk must print the same way.
        String currTplIdStr = currTemplate.getPkValue().toString();
        DynamicObjectCollection cols = obj.getDynamicObjectCollection("tplentry");
        List<DynamicObject> needDelEntryList = new ArrayList<DynamicObject>();
        List<String> needDelCompList = new ArrayList<String>();
        // Each row falls into one case. With current template 100, a row whose tmp_template is 100
        // and tmp_bizobject is X is removed and X is queued for component deletion. A row with
        // tmp_template 200 and srctplid 100 is removed without queuing. Any other row stays.
        for (DynamicObject col : cols) {
        	DynamicObject template = col.getDynamicObject("tmp_template");
        	// 存在未关联模板的分录时不做任何更新
        	if(template == null || SrmCommonUtil.getPkValue(template) == 0L){
        		// Returning here leaves the loaded bill untouched, since nothing has been removed
        		// yet.
        		return false;
        	}
            String templateIdStr = template.getPkValue().toString();
            if(templateIdStr == null) return false;
            if(null != template && templateIdStr.equals(currTplIdStr)){
            	needDelEntryList.add(col);
            	needDelCompList.add(col.getString("tmp_bizobject"));
            	continue;
            }
            String srcTplId = col.getString("srctplid");
            if (srcTplId.equals(currTplIdStr)) {
                needDelEntryList.add(col);
            }
        }
        // Rows are removed only after the scan, so the collection is not changed while it is being
        // iterated.
        cols.removeAll(needDelEntryList);
        // Component data is deleted only when the current node's bizobject number is src_project
        // or src_purlist.
        String currNode = obj.getString("currentnode.bizobject.number");
        if("src_project".equals(currNode) || "src_purlist".equals(currNode)){
        	this.deleteCompData(obj, needDelCompList);
        }
        // Selected components are appended after the kept rows, all tied to the current template;
        // tmp_bizobject stays unset when a component has no bizobject.
        for (DynamicObject component : componentList) {
            DynamicObject entry = cols.addNew();
            entry.set("tmp_template", currTemplate.getPkValue());
            entry.set("tmp_component", component.getPkValue());
            DynamicObject bizObject = component.getDynamicObject("bizobject");
            if (null != bizObject) {
                entry.set("tmp_bizobject", bizObject.getString("number"));
            }
        }
        DynamicObjectUtil.setBillEntrySeq(obj, "tplentry");
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return true;
    }
    
    /**
     * Deletes the component data that getCompData finds for each key, one delete call per record;
     * blank keys and keys with no data are skipped. A record is kept only when the bill has a
     * srcbillid and the record is flagged ispurlistcomp, so a bill without srcbillid loses every
     * record found.
     */
    private void deleteCompData(DynamicObject obj, List<String> needDelCompList){
        if((needDelCompList == null) || (needDelCompList.size() == 0)){
            return;
        }
        DynamicObjectType type = null;
        for(int i = 0; i < needDelCompList.size(); i++){
        	String compKey = needDelCompList.get(i);
        	if (null == compKey || compKey.trim().length() == 0) {
				continue;
			}
        	DynamicObject compObj = TemplateUtil.getCompData(obj, compKey);
			if (compObj == null) {
				continue;
			}
			
			if (StringUtils.isBlank(obj.getString("srcbillid")) || !compObj.getBoolean("ispurlistcomp")) {
				Long[] pks = new Long[1];
				type = compObj.getDynamicObjectType();
				pks[0] = SrmCommonUtil.getPkValue(compObj);
				DeleteServiceHelper.delete(type, pks);
			}
        }
    }
}
