/*
 * Static helpers shared by the pds forms: converting loosely typed values (object, long, boolean,
 * string), reading form metadata to fill combo lists with field or operation keys, copying
 * same-named fields between dynamic objects, comparing the primary keys held by basedata fields,
 * loading bills with every top-level field, and small view chores (required flags, ISV default,
 * parent refresh, plugin-class checks). The methods keep no state of their own; each reads from or
 * writes to the view, model or object it is given. Several of them read the entity's property list
 * before touching a field, so bills that lack the field are skipped rather than failing.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;

/**
 * pds 通用工具
 */
public class PdsCommonUtils {

    /** 应用 id */
    public static final String APP_ID = "0DUM2+6E41IA";

    private PdsCommonUtils() {
    }

    /**
     * 转字符串，空值或空白时取默认值
     */
    public static String object2String(Object value, String defaultValue) {
        // A value whose text is blank, such as "  ", also falls back to the default, but non-blank
        // text is returned untrimmed.
        return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : value.toString();
    }

    /**
     * 转 long，空值或无法转换时为 0
     */
    public static long object2Long(Object value) {
        // Any Number is truncated by longValue, so 3.9 becomes 3.
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // A dynamic object is reduced to its primary key and converted again, so a basedata
        // reference yields its id.
        if (value instanceof DynamicObject) {
            return object2Long(((DynamicObject) value).getPkValue());
        }
        // Text is trimmed first, so " 42 " gives 42; "abc" or "4.2" fail to parse and give 0
        // rather than throwing.
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 界面自定义参数
     */
    public static Object getCustomParamValue(IFormView view, String key) {
        return view.getFormShowParameter().getCustomParam(key);
    }

    /**
     * 父界面是否为可读取数据的单据
     */
    public static boolean isValidBillType(IFormView view) {
        // The bill counts as readable only when every link in the chain is present and its entity
        // type declares a billstatus property.
        return view != null && view.getModel() != null && view.getModel().getDataEntity() != null
                && view.getModel().getDataEntity().getDataEntityType().getProperties().get("billstatus") != null;
    }

    /**
     * 复制同名属性的值：跳过排除的、源对象没有的、以及集合与非集合不一致的属性
     *
     * @param src 源对象
     * @param dst 目标对象
     * @param properties 要复制的属性
     * @param excludes 排除的属性
     * @param rowIndex 行号，-1 为表头
     */
    public static void copyDynamicObjectValue(DynamicObject src, DynamicObject dst, List<String> properties,
            Set<String> excludes, int rowIndex) {
        // Keys are handled in list order, and each is resolved separately on the source and
        // destination types because the two entities can differ.
        for (String key : properties) {
            IDataEntityProperty srcProp = src.getDataEntityType().getProperties().get(key);
            IDataEntityProperty dstProp = dst.getDataEntityType().getProperties().get(key);
            // A key is skipped silently when it is excluded or missing on either side, so the
            // destination keeps its current value for it.
            if (excludes.contains(key) || srcProp == null || dstProp == null) {
                continue;
            }
            if (srcProp instanceof MulBasedataProp && dstProp instanceof MulBasedataProp) {
                // 多选基础资料（如附件）按引用的资料复制
                List<Object> pks = new ArrayList<>();
                // The destination receives a list of primary keys rather than the source objects,
                // so it references the same basedata records without sharing row objects with the
                // source.
                MultiBasedataUtils.getMultiBasedataObjs(src.getDynamicObjectCollection(key)).forEach(obj -> pks.add(obj.getPkValue()));
                dst.set(key, pks);
                continue;
            }
            // Entries and other collections, and any case where only one side is a collection, are
            // never copied.
            if (srcProp instanceof DynamicCollectionProperty || dstProp instanceof DynamicCollectionProperty) {
                continue;
            }
            // Plain fields are copied as the value object itself.
            dst.set(key, src.get(key));
        }
    }

    /**
     * 设置服务商（ISV）id：表单有 isv 字段且为空时，取应用参数 isv
     */
    public static void setIsvId(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        // The parameter is read on every call, even when the form has no isv field.
        Object isv = ParamUtil.getParamObj(APP_ID, "isv");
        // Only a blank isv is filled, so a value the user or a previous step already set is kept.
        if (isv != null && data.getDataEntityType().getProperties().get("isv") != null
                && StringUtils.isBlank(data.getString("isv"))) {
            view.getModel().setValue("isv", isv);
        }
    }

    /**
     * 设置字段必录
     */
    public static void setFieldMastInput(IFormView view, String fieldKey, boolean mustInput) {
        // Fields that have no edit control on this form are ignored.
        FieldEdit edit = view.getControl(fieldKey);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    /**
     * 下拉列表取实体的字段（值为字段标识，名称为字段名称）
     */
    public static void setCombListValue(IFormView view, String entityNumber, String comboKey) {
        setCombListValue(view, entityNumber, comboKey, false);
    }

    /**
     * 下拉列表取实体的字段（值为字段标识，名称为字段名称），含分录字段时分录字段也按其标识列出
     */
    public static void setCombListValue(IFormView view, String entityNumber, String comboKey, boolean includeEntryFields) {
        List<ComboItem> items = new ArrayList<>();
        // A blank entity number still sets the combo, leaving it with an empty item list.
        if (!StringUtils.isBlank(entityNumber)) {
            addFieldItems(items, MetadataServiceHelper.getDataEntityType(entityNumber).getProperties(), includeEntryFields);
        }
        // The combo's item list is replaced outright, not merged with what it had.
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }

    /**
     * Appends one combo item per field, using the field name as value and its display name as
     * caption; with includeEntryFields an entry's own fields are added by their bare key, with no
     * entry prefix.
     */
    private static void addFieldItems(List<ComboItem> items, List<IDataEntityProperty> properties, boolean includeEntryFields) {
        for (IDataEntityProperty p : properties) {
            // Recursion passes false, so entries nested inside an entry are not expanded.
            if (p instanceof EntryProp && includeEntryFields) {
                addFieldItems(items, ((EntryProp) p).getItemType().getProperties(), false);
            }
            // Collection properties produce no item themselves.
            if (p instanceof DynamicCollectionProperty) {
                continue;
            }
            ComboItem item = new ComboItem();
            // The cast assumes every remaining property is a DynamicProperty.
            item.setCaption(new LocaleString(((DynamicProperty) p).getDisplayNameText()));
            item.setValue(p.getName());
            items.add(item);
        }
    }

    /**
     * 符合字段与排除字段是否有相同的值
     */
    public static boolean isContainsAll(DynamicObject bill, String fieldKey, String excludeFieldKey) {
        // Both sides are turned into sets of primary keys; for example {1,2} and {2,3} share 2, so
        // the result is true.
        Set<Object> values = pkValues(bill, fieldKey);
        // retainAll modifies the set built by pkValues, which is a fresh set, so the bill is not
        // affected.
        values.retainAll(pkValues(bill, excludeFieldKey));
        return !values.isEmpty();
    }

    private static Set<Object> pkValues(DynamicObject bill, String fieldKey) {
        Set<Object> pks = new HashSet<>();
        // A field the entity does not declare yields an empty set, which makes isContainsAll
        // false.
        if (bill.getDataEntityType().getProperties().get(fieldKey) == null) {
            return pks;
        }
        Object value = bill.get(fieldKey);
        Collection<DynamicObject> objs = new ArrayList<>();
        // Multi-basedata values are resolved to their referenced objects; a single basedata value
        // is taken as is, and any other value type contributes nothing.
        if (value instanceof DynamicObjectCollection) {
            objs = MultiBasedataUtils.getMultiBasedataObjs((DynamicObjectCollection) value);
        } else if (value instanceof DynamicObject) {
            objs.add((DynamicObject) value);
        }
        objs.forEach(obj -> pks.add(obj.getPkValue()));
        return pks;
    }

    /**
     * 按条件加载完整的单据对象
     *
     * @return 没有符合的单据时为空数组
     */
    public static DynamicObject[] loadBillObjsByQFilter(String entity, QFilter filter) {
        // Every top-level property name is selected, so the loaded objects carry all header fields
        // and entries.
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entity).getProperties()) {
            fields.add(p.getName());
        }
        // A null filter is passed on as null instead of as an empty array.
        return BusinessDataServiceHelper.load(entity, String.join(",", fields), filter == null ? null : filter.toArray());
    }

    /**
     * 下拉列表取业务对象的操作（值与名称为操作标识）
     */
    public static void setOperateListValue(IFormView view, DynamicObject bizObject, String comboKey) {
        setOperateListValue(view, bizObject, comboKey, null);
    }

    /**
     * 下拉列表取业务对象的操作，validKeys 不为空时只取其中的操作（值与名称为操作标识）
     */
    public static void setOperateListValue(IFormView view, DynamicObject bizObject, String comboKey, Set<String> validKeys) {
        List<ComboItem> items = new ArrayList<>();
        // Operations are looked up by the business object's number field, and the keys come in the
        // order the returned map gives them.
        for (String opKey : MetadataServiceHelper.getEntityOperations(bizObject.getString("number")).keySet()) {
            if (validKeys == null || validKeys.contains(opKey)) {
                ComboItem item = new ComboItem();
                // The caption is the operation key itself, not a localized name.
                item.setCaption(new LocaleString(opKey));
                item.setValue(opKey);
                items.add(item);
            }
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }

    /**
     * 项目取自单据 project 字段（而非单据本身）的单据
     */
    public static Set<String> getNotProjectBill() {
        // A new mutable set is returned on each call, so callers can modify it without affecting
        // later calls.
        return new HashSet<>(Arrays.asList("src_purlist", "src_decision", "src_contract", "src_bidopensupplier",
                "tnd_bidenroll"));
    }

    /**
     * 转布尔：Boolean 取其值，文本 "true"/"1" 为真，其余（含空值）为假
     */
    public static boolean object2Boolean(Object value) {
        // Anything other than a Boolean goes through its trimmed text.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // Only "1" or "true" in any case count as true; " TRUE " gives true, while "yes", "0" and
        // null give false.
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    /**
     * 是否供应商投标（tnd 应用）界面
     *
     * @param view 界面
     * @param checkParent 为 true 时父界面属于 tnd 应用也算
     */
    public static boolean isTnd(IFormView view, boolean checkParent) {
        // The view's own app id is checked first, and it decides regardless of checkParent.
        if (TND_APP.equals(view.getFormShowParameter().getAppId())) {
            return true;
        }
        IFormView parentView = view.getParentView();
        // The parent is consulted only when checkParent is true and a parent view exists.
        return checkParent && parentView != null && TND_APP.equals(parentView.getFormShowParameter().getAppId());
    }

    /** 供应商投标应用 */
    public static final String TND_APP = "tnd";

    /**
     * 刷新父界面（如待办列表）
     */
    public static void refreshParentView(IFormView view) {
        // Without a parent view nothing happens.
        IFormView parent = view.getParentView();
        if (parent != null) {
            // The refresh runs on the parent, not on this view.
            parent.invokeOperation("refresh");
            // The parent's pending actions are sent with this view's response, so the refresh
            // appears on the client.
            view.sendFormAction(parent);
        }
    }

    /**
     * 校验分录行登记的扩展插件（pluginclass）：插件类须存在，否则提示并返回 false
     */
    public static boolean verifyEntryExtPlugin(IFormView view) {
        DynamicObject bill = view.getModel().getDataEntity();
        for (IDataEntityProperty p : bill.getDataEntityType().getProperties()) {
            // Only entries whose row type declares a pluginclass field are checked.
            if (!(p instanceof EntryProp) || ((EntryProp) p).getItemType().getProperties().get("pluginclass") == null) {
                continue;
            }
            // The row number restarts at 1 for each entry and matches the number shown to the
            // user.
            int rowNo = 1;
            for (DynamicObject row : bill.getDynamicObjectCollection(p.getName())) {
                String pluginClass = row.getString("pluginclass");
                // Blank plugin classes are allowed; others are trimmed before the lookup, while
                // the message shows the untrimmed text.
                if (!StringUtils.isBlank(pluginClass) && !isClassExists(pluginClass.trim())) {
                    view.showTipNotification(ResManager.loadKDString("分录第%1$s行的扩展插件%2$s不存在。",
                            "PdsCommonUtils_0", "scm-pds-common", rowNo, pluginClass));
                    // Checking stops at the first missing class, so only one notification is
                    // shown.
                    return false;
                }
                rowNo++;
            }
        }
        return true;
    }

    /**
     * Class.forName loads and initializes the named class; only ClassNotFoundException is turned
     * into false, and other loading errors propagate.
     */
    private static boolean isClassExists(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 为新对象分配主键
     */
    public static void setPrimaryKey(DynamicObject obj) {
        // A freshly generated long id always overwrites any key the object already has.
        obj.set(obj.getDataEntityType().getPrimaryKey().getName(), ID.genLongId());
    }

    /**
     * 当前用户的登录 ip
     */
    public static String getLoginIp() {
        return RequestContext.get().getLoginIP();
    }

    /**
     * 保存对象，可为空列表
     */
    public static void saveDynamicObjects(List<DynamicObject> objs) {
        // An empty list is passed on as an empty array.
        SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
    }

    /**
     * 提示列表拼成一段文字，每条一行
     */
    public static String list2String(List<String> messages) {
        // Messages are joined with a newline and nothing trails the last one; an empty list gives
        // "".
        return String.join("\n", messages);
    }
}
