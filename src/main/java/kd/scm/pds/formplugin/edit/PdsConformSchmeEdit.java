/*
 * Edits a conformance check scheme bill whose rows name check items and whose sub-rows hold those
 * items' parameters. The "operation" combo is filled from the valid conformance operation keys,
 * without "conformcheck", for the chosen business object, both after binding and when "bizobject"
 * changes. Changing a row's check item finds a matching "pds_compreg" record and rebuilds that
 * row's sub-rows from the item's "pds_extdata" parameters. On save, each sub-row is stamped with
 * the scheme and its row's check item. The F7 list for "parameter" only offers records of the
 * current row's check item.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.conform.PdsConformUtils;
import kd.scm.pds.common.util.OpenFormUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 符合性校验方案的插件
 *
 */
public class PdsConformSchmeEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        this.setOperationCombListValue();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String opKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opKey) {
            case "save":
                setSubEntryValue();
                break;
            case "checkitem":
                // The "checkitem" operation does not change this bill; it opens the
                // "pbd_check_item" list in a new main tab.
                OpenFormUtils.openListPage(this.getView(), "pbd_check_item", ShowType.MainNewTabPage, null, null, null);
                break;
            default:
                break;
        }
    }

    /**
     * 子分录的方案、校验项信息赋值
     */
    private void setSubEntryValue() {

        // 方案对象
        DynamicObject schemeObj = this.getModel().getDataEntity();
        // 实体行
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity");

        // Sub-rows store their scheme and check item directly, so these links are set at save
        // time; a row with no check item gives its sub-rows a null item.
        for (DynamicObject row : rows) {
            // 校验项
            DynamicObject checkItemObj = row.getDynamicObject("checkitem");

            // 实体子行
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");

            for (DynamicObject subRow : subRows) {
                subRow.set("checkscheme", schemeObj);
                subRow.set("checkitem_para", checkItemObj);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);

        switch (evt.getProperty().getName()) {
            case "bizobject":
                this.setOperationCombListValue();
                break;
            case "checkitem":
                checkItemChange(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 校验项改变时触发
     *
     */
    public void checkItemChange(PropertyChangedArgs evt) {
        // 从源对象中获取校验项名称
        String itemName = evt.getChangeSet()[0].getDataEntity().getString("checkitem.name");

        // The component is found by the check item's name together with a fixed business node
        // number.
        QFilter qfilters = new QFilter("biznode.number", "=", "61");
        qfilters.and("name", "=", itemName);

        DynamicObject[] objs = PdsCommonUtils.loadBillObjsByQFilter("pds_compreg", qfilters);

        int index = evt.getChangeSet()[0].getRowIndex();
        // The first matching record becomes the row's "compobj", and with no match the field is
        // cleared.
        this.getModel().setValue("compobj", (null == objs || objs.length == 0) ? null : objs[0], index);

        // 先清除子实体分录
        DynamicObjectCollection subRows = evt.getChangeSet()[0].getDataEntity().getDynamicObjectCollection("subentryentity");
        // Clearing first means a newly chosen item never keeps the parameters of the previous one.
        subRows.clear();

        // 根据校验项获取其扩展参数，添加到对应的子分录中
        long checkItemId = evt.getChangeSet()[0].getDataEntity().getLong("checkitem.id");
        // Each extension data record of the new item adds one sub-row; for example, two records
        // give two sub-rows, each copying its record's "paramvalue" as the starting value.
        qfilters = new QFilter("checkitem", "=", checkItemId);

        DynamicObject[] itemRows = PdsCommonUtils.loadBillObjsByQFilter("pds_extdata", qfilters);
        for (DynamicObject itemRow : itemRows) {
            DynamicObject subRow = subRows.addNew();
            subRow.set("parameter", itemRow);
            subRow.set("paramvalue", itemRow.get("paramvalue"));
        }
        // The sub-rows were changed on the data collection rather than through model.setValue, so
        // the grid is refreshed explicitly.
        this.getView().updateView("subentryentity");
    }

    /**
     * 设置操作下拉框的条件
     */
    private void setOperationCombListValue() {
        DynamicObject bizObject = this.getModel().getDataEntity().getDynamicObject("bizobject");
        // With no business object chosen, the combo list is left as it is.
        if (null != bizObject) {
            Set<String> ValidkeySet = PdsConformUtils.getValidOpKeys();
            // 排除符合性检查操作
            ValidkeySet.remove("conformcheck");
            PdsCommonUtils.setOperateListValue(this.getView(), bizObject, "operation", ValidkeySet);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit checkitem = this.getControl("checkitem");
        // Both controls share one handler, but only "parameter" gets a filter; "checkitem" falls
        // to the default case.
        checkitem.addBeforeF7SelectListener(this::beforeF7Select);

        BasedataEdit parameter = this.getControl("parameter");
        parameter.addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String proName = evt.getProperty().getName();
        switch (proName) {
            case "parameter":
                // The filter uses the current row of "entryentity", so a sub-row's parameter F7
                // lists only the parameters of that row's check item.
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject row = this.getModel().getEntryRowEntity("entryentity", index);
                long checkItemId = row.getLong("checkitem.id");
                QFilter checkItemFilter = new QFilter("checkitem", "=", checkItemId);
                evt.addCustomQFilter(checkItemFilter);
                break;
            default:
                break;
        }
    }
}
