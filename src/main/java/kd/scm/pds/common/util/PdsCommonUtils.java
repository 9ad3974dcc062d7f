package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.MetadataServiceHelper;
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
        return value == null || StringUtils.isBlank(value.toString()) ? defaultValue : value.toString();
    }

    /**
     * 转 long，空值或无法转换时为 0
     */
    public static long object2Long(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof DynamicObject) {
            return object2Long(((DynamicObject) value).getPkValue());
        }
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
        for (String key : properties) {
            IDataEntityProperty srcProp = src.getDataEntityType().getProperties().get(key);
            IDataEntityProperty dstProp = dst.getDataEntityType().getProperties().get(key);
            if (excludes.contains(key) || srcProp == null || dstProp == null
                    || srcProp instanceof DynamicCollectionProperty || dstProp instanceof DynamicCollectionProperty) {
                continue;
            }
            dst.set(key, src.get(key));
        }
    }

    /**
     * 设置服务商（ISV）id：表单有 isv 字段且为空时，取应用参数 isv
     */
    public static void setIsvId(IFormView view) {
        DynamicObject data = view.getModel().getDataEntity();
        Object isv = ParamUtil.getParamObj(APP_ID, "isv");
        if (isv != null && data.getDataEntityType().getProperties().get("isv") != null
                && StringUtils.isBlank(data.getString("isv"))) {
            view.getModel().setValue("isv", isv);
        }
    }

    /**
     * 设置字段必录
     */
    public static void setFieldMastInput(IFormView view, String fieldKey, boolean mustInput) {
        FieldEdit edit = view.getControl(fieldKey);
        if (edit != null) {
            edit.setMustInput(mustInput);
        }
    }

    /**
     * 下拉列表取实体的字段（值为字段标识，名称为字段名称）
     */
    public static void setCombListValue(IFormView view, String entityNumber, String comboKey) {
        List<ComboItem> items = new ArrayList<>();
        for (IDataEntityProperty p : MetadataServiceHelper.getDataEntityType(entityNumber).getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(((DynamicProperty) p).getDisplayNameText()));
            item.setValue(p.getName());
            items.add(item);
        }
        ComboEdit combo = view.getControl(comboKey);
        combo.setComboItems(items);
    }

    /**
     * 符合字段与排除字段是否有相同的值
     */
    public static boolean isContainsAll(DynamicObject bill, String fieldKey, String excludeFieldKey) {
        Set<Object> values = pkValues(bill, fieldKey);
        values.retainAll(pkValues(bill, excludeFieldKey));
        return !values.isEmpty();
    }

    private static Set<Object> pkValues(DynamicObject bill, String fieldKey) {
        Set<Object> pks = new HashSet<>();
        if (bill.getDataEntityType().getProperties().get(fieldKey) == null) {
            return pks;
        }
        Object value = bill.get(fieldKey);
        Collection<DynamicObject> objs = new ArrayList<>();
        if (value instanceof DynamicObjectCollection) {
            objs = MultiBasedataUtils.getMultiBasedataObjs((DynamicObjectCollection) value);
        } else if (value instanceof DynamicObject) {
            objs.add((DynamicObject) value);
        }
        objs.forEach(obj -> pks.add(obj.getPkValue()));
        return pks;
    }

    /**
     * 提示列表拼成一段文字，每条一行
     */
    public static String list2String(List<String> messages) {
        return String.join("\n", messages);
    }
}
