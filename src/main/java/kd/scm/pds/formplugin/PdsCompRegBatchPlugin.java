/*
 * Creates one pds_compreg registration for each business node chosen on the form and skips nodes
 * already registered for the same business object. On the confirm or doconfirm operation, batchAdd
 * first finds which selected nodes already have a record. For each remaining node it builds a new
 * record by copying matching fields from the form and then setting name, node, object, status,
 * enable and a number, and it saves all of them in one call. After saving, a count message is
 * shown and the form closes; if nothing is new, a tip is shown and the form stays open.
 */
package kd.scm.pds.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pds.common.util.PdsCommonUtils;

public class PdsCompRegBatchPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Both operation keys run the same batch add, and the operation itself is not cancelled
        // here.
        switch (operateKey) {
            case "confirm":
            case "doconfirm":
                batchAdd();
                break;
            default:
                break;
        }
    }

    /**
     * 按业务节点批量新增注册
     */
    private void batchAdd() {
        IDataModel model = getModel();
        DynamicObject data = model.getDataEntity();

        String name = data.getString("name");
        DynamicObject bizObject = data.getDynamicObject("bizobject");
        // The business object's number, not its id, is used both to find existing records and as
        // the value set on new ones.
        String bizNumber = bizObject.getString("number");

        // 保存待注册的对象
        List<DynamicObject> bidCompList = new ArrayList<>();

        // 业务节点
        DynamicObjectCollection bizNodeCols = data.getDynamicObjectCollection("biznode");

        // 找出已经存在的biznode
        Set<Long> existsBizNodeIds = new HashSet<>();
        if (!bizNodeCols.isEmpty()) {
            List<Object> bizNodeIds = new ArrayList<>(bizNodeCols.size());
            for (DynamicObject bizNode : bizNodeCols) {
                // Each entry row's property at index 1 is read as the selected node object, and
                // its primary key is what pds_compreg stores in biznode.
                DynamicObject bizNodeBd = (DynamicObject) bizNode.get(1);
                bizNodeIds.add(bizNodeBd.getPkValue());
            }
            // One query finds every selected node that already has a record for this business
            // object, so the loop below needs no query per node.
            QFilter existsFilter = new QFilter("biznode", "in", bizNodeIds);
            existsFilter.and("bizobject.number", "=", bizNumber);
            DynamicObjectCollection existsRows = QueryServiceHelper.query("pds_compreg", "biznode", existsFilter.toArray());
            if (null != existsRows) {
                for (DynamicObject row : existsRows) {
                    existsBizNodeIds.add(row.getLong("biznode"));
                }
            }
        }

        // 遍历业务节点生成保存对象
        for (DynamicObject bizNode : bizNodeCols) {
            DynamicObject bizNodeBd = (DynamicObject) bizNode.get(1);
            if (existsBizNodeIds.contains((Long) bizNodeBd.getPkValue())) {
                continue;
            }
            DynamicObject newBidComp = BusinessDataServiceHelper.newDynamicObject("pds_compreg");

            // 从新建对象获取字段列表
            List<String> properties = DynamicObjectUtil.getDynamicAllProperties(newBidComp);
            // The fields are copied from the form first and set afterwards, so the values set
            // below override anything copied.
            PdsCommonUtils.copyDynamicObjectValue(data, newBidComp, properties, new HashSet<>(), -1);
            newBidComp.set("name", name);
            newBidComp.set("biznode", bizNodeBd.getPkValue());
            newBidComp.set("bizobject", bizNumber);
            newBidComp.set("status", "C");
            newBidComp.set("enable", "1");
            // 规则生成编号，取不到时使用当前时间
            String number = CodeRuleServiceHelper.getNumber("pds_compreg", newBidComp, "");
            if (null != number) {
                newBidComp.set("number", number);
            } else {
                // The fallback number is the time to the second and the record's place in this
                // batch, so records saved in the same loop do not share a number.
                newBidComp.set("number", DateUtil.date2str(new Date(), "yyyy-MM-dd HH:mm:ss") + "-" + (bidCompList.size() + 1));
            }
            bidCompList.add(newBidComp);
        }
        IFormView view = this.getView();
        // All records are saved together in one call; with no new records nothing is saved and the
        // form stays open for another choice.
        if (bidCompList.size() > 0) {
            // 保存
            SaveServiceHelper.save(bidCompList.toArray(new DynamicObject[]{}));
            view.showMessage(String.format(ResManager.loadKDString("新增成功%1$s条。", "PdsCompRegBatchPlugin_0", "scm-pds-formplugin", new Object[0]), bidCompList.size()));
            view.close();
        } else {
            view.showTipNotification(
                    ResManager.loadKDString("所选业务对象对应的节点都已经注册，请重新选择。", "PdsCompRegBatchPlugin_1", "scm-pds-formplugin", new Object[0]));
        }
    }
}
