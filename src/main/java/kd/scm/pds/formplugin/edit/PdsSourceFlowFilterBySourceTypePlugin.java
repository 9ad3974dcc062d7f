/*
 * Narrows the base data pick lists for source flow fields to entries that match the source methods
 * already chosen on the bill, and clears dependent values when a parent choice changes so stale
 * picks do not survive. registerListener routes the F7 events of five controls to beforeF7Select.
 * That method maps each edited field to one or more setSourceTypeFilter calls, and each call ANDs
 * an "in" filter onto the list. propertyChanged does the clearing. beforeDoOperation checks three
 * include/exclude field pairs before save and cancels the save when any of them fails.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.SrmCommonUtil;
import kd.scm.pds.common.util.MultiBasedataUtils;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 寻源相关单据--根据寻源方式来过滤寻源类型--过滤字段为：寻源方式=》寻源类型
 */
public class PdsSourceFlowFilterBySourceTypePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataModel model = this.getView().getModel();
        String key = args.getProperty().getName();

        // Each case clears only the fields that depend on the changed one, so a user must re-pick
        // them against the new parent value.
        switch (key) {
            case "sourcetype":
                // 清空寻源类型
                model.setValue("srctype", null);
                // 清空entryentity分录的寻源方式值
                clearEntryValue( "entrysourcetype");
                // 清空entryentity分录的寻源类型值
                clearEntryValue("entrysrctype");
                break;
            case "srctype":
                // 清空entryentity分录的寻源类型值
                clearEntryValue("entrysrctype");
                break;
            case "sourcetype2":
                // 清空排除寻源流程
                model.setValue("srctype2", null);
                break;
            case "sourcetypescope":
                // 清空依赖寻源范围的字段值
                model.setValue("srctypescope", null);
                break;
            case "entrysourcetype":
                // 清空分录中的寻源类型值
                model.setValue("entrysrctype", null, args.getChangeSet()[0].getRowIndex());
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit srctype = this.getControl("srctype");
        if (null != srctype) {
            // Header fields register a method reference and entry fields register the plugin
            // itself; in both cases the event lands in beforeF7Select, where the field name picks
            // the filter.
            srctype.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit srctype2 = this.getControl("srctype2");
        if (null != srctype2) {
            srctype2.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit srctypescope = this.getControl("srctypescope");
        if (null != srctypescope) {
            srctypescope.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit entrysourcetype = this.getView().getControl("entrysourcetype");
        if (null != entrysourcetype) {
            entrysourcetype.addBeforeF7SelectListener(this);
        }
        BasedataEdit entrysrctype = this.getView().getControl("entrysrctype");
        if (null != entrysrctype) {
            entrysrctype.addBeforeF7SelectListener(this);
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 获取鼠标事件发生的属性(对应到那个字段)
        String property = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Each call reads a bill field and restricts a list column to its ids. For example, when
        // srctype2 is opened, the list keeps only rows whose sourcetype column is among the ids
        // held in sourcetype2.
        switch (property) {
            case "srctype":
                this.setSourceTypeFilter(showParameter, "sourcetype", "sourcetype");
                break;
            case "srctype2":
                this.setSourceTypeFilter(showParameter, "sourcetype2", "sourcetype");
                break;
            case "srctypescope":
                this.setSourceTypeFilter(showParameter, "sourcetypescope", "sourcetype");
                break;
            case "entrysourcetype":
                // The entry source method list is matched on its own id, so a row can only pick a
                // source method that is already selected on the header.
                this.setSourceTypeFilter(showParameter, "sourcetype", "id");
                break;
            case "entrysrctype":
                // The three filters are applied in this order and the list must pass all of them.
                // Any source field that is empty is skipped.
                this.setSourceTypeFilter(showParameter, "sourcetype", "sourcetype");
                // Header srctype values restrict the entry list by id, so an entry flow must be
                // one of the header flows.
                this.setSourceTypeFilter(showParameter, "srctype", "id");
                this.setSourceTypeFilter(showParameter, "entrysourcetype", "sourcetype");
                break;
        }
    }


    /**
     * 按指定字段的取值，设置F7列表中过滤字段的过滤条件
     */
    public void setSourceTypeFilter(ListShowParameter showParameter, String property, String filterField) {
        Object obj = this.getModel().getValue(property);
        // An empty field adds no filter, which leaves the list unrestricted by that field.
        if (null == obj) {
            return;
        }
        Set<Long> sourceTypeSet = new HashSet<>();
        if (obj instanceof DynamicObjectCollection) {
            // A multi-select field holds a collection; each selected object's id is collected, so
            // picks with ids 10 and 20 give the set {10, 20}.
            sourceTypeSet = MultiBasedataUtils.getMultiBasedataObjs((DynamicObjectCollection) obj).stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
        } else {
            // A single base data field contributes its primary key alone.
            sourceTypeSet.add(SrmCommonUtil.getPkValue((DynamicObject) obj));
        }
        // An empty multi-select gives an empty set, and no filter is added in that case.
        if (null != sourceTypeSet && sourceTypeSet.size() > 0) {
            QFilter qfilter = new QFilter(filterField, "in", sourceTypeSet);
            // A filter set before, for another field, is kept: the list passes both.
            QFilter current = showParameter.getListFilterParameter().getFilter();
            showParameter.getListFilterParameter().setFilter(null == current ? qfilter : current.and(qfilter));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        String opKey = ((AbstractOperate) evt.getSource()).getOperateKey();

        switch (opKey) {
            case "save":
                // Only the save operation is checked here; other operation keys pass through
                // unvalidated.
                this.isContainsVerify(evt);
                break;
        }
    }

    /**
     * 判断排除和被排除的是否有重复的
     */
    private void isContainsVerify(BeforeDoOperationEventArgs evt) {
        DynamicObject billObj = getModel().getDataEntity(true);
        StringBuilder sb = new StringBuilder();

        // The three checks are independent, so every failing pair adds its own message line and
        // all of them are shown together.
        if (PdsCommonUtils.isContainsAll(billObj, "sourcetype", "sourcetype2")) {
            sb.append(ResManager.loadKDString("符合的“寻源方式”，不能在排除的“寻源方式”中。\n", "PdsSourceFlowFilterBySourceTypePlugin_0", "scm-pds-formplugin"));
        }
        if (PdsCommonUtils.isContainsAll(billObj, "srctype", "srctype2")) {
            sb.append(ResManager.loadKDString("符合的“寻源流程”，不能在排除的“寻源流程”中。\n", "PdsSourceFlowFilterBySourceTypePlugin_1", "scm-pds-formplugin"));
        }
        if (PdsCommonUtils.isContainsAll(billObj, "changetype", "changetype2")) {
            sb.append(ResManager.loadKDString("符合的“变更类型”，不能在排除的“变更类型”中。\n", "PdsSourceFlowFilterBySourceTypePlugin_2", "scm-pds-formplugin"));
        }

        if (sb.length() > 0) {
            // Cancelling the event stops the save, so the bill is not stored while any check
            // fails.
            evt.setCancel(true);
            getView().showTipNotification(sb.toString());
        }
    }

    /**
     * 清空分录对应的值
     *
     * @param fieldName 需要清空的分录字段名
     */
    private void clearEntryValue( String fieldName) {
        // Nothing is cleared unless both the field control and the entryentity grid are on the
        // form, which lets the plugin run on bills without that entry.
        if (null != this.getControl(fieldName) && null != this.getControl("entryentity")) {
            // The loop sets the field to null in each existing row; with zero rows it does
            // nothing.
            for (int i = 0; i < this.getModel().getEntryRowCount("entryentity"); i++) {
                this.getModel().setValue(fieldName, null, i);
            }
        }
    }

}
