package kd.scm.pds.common.extfilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.scm.pds.common.util.ExtParameterUtils;

/**
 * 扩展过滤工具：按 pds_extfilter 配置行生成过滤条件、统计匹配字段
 */
public class ExtFilterUtils {

    /** getQFilterMap 中过滤条件的键 */
    public static final String QFILTER = "qfilter";

    private ExtFilterUtils() {
    }

    /**
     * 扩展过滤条件：启用的数据，并上配置行每个过滤插件返回的条件。
     *
     * @param extEntityKey 配置实体（pds_extfilter）
     * @param number 配置编码
     * @param view 调用界面
     * @param paramMap 调用方参数，可为空
     * @return 没有配置行时为 null
     */
    public static QFilter getExtQFilters(String extEntityKey, String number, IFormView view, Map<String, Object> paramMap) {
        DynamicObject config = ExtParameterUtils.getExtParameterObjByNumber(extEntityKey, number);
        if (config == null) {
            return null;
        }
        Map<String, Object> params = new HashMap<>(8);
        params.put("number", number);
        if (paramMap != null) {
            params.putAll(paramMap);
        }
        ExtFilterContext context = new ExtFilterContext(view, params);
        QFilter result = new QFilter("enable", "=", "1");
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String pluginClass = row.getString("pluginclass");
            if (StringUtils.isBlank(pluginClass)) {
                continue;
            }
            Map<String, Object> filterMap = newPlugin(pluginClass).getQFilter(context);
            Object filter = filterMap == null ? null : filterMap.get(QFILTER);
            if (filter != null) {
                result.and((QFilter) filter);
            }
        }
        return result;
    }

    private static IExtFilterPlugin newPlugin(String className) {
        try {
            return (IExtFilterPlugin) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create extension filter " + className, e);
        }
    }

    /**
     * 匹配字段数量：配置行的匹配字段中，当前单据已填写的个数。
     *
     * @param view 单据界面
     * @param number pds_extfilter 配置编码
     */
    public static int getMatchFields(IFormView view, String number) {
        DynamicObject config = ExtParameterUtils.getExtParameterObjByNumber("pds_extfilter", number);
        if (config == null) {
            return 0;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        int count = 0;
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String fieldKey = row.getString("fieldkey");
            if (StringUtils.isBlank(fieldKey) || bill.getDataEntityType().getProperties().get(fieldKey) == null) {
                continue;
            }
            Object value = bill.get(fieldKey);
            if (value instanceof Collection ? !((Collection<?>) value).isEmpty()
                    : value != null && !StringUtils.isBlank(value.toString()) && !"0".equals(value.toString())) {
                count++;
            }
        }
        return count;
    }

    /**
     * 单据的项目：单据 project 字段的值；单据没有项目时返回单据本身
     */
    public static DynamicObject getProjectObjFromBillObj(DynamicObject bill) {
        if (bill == null || bill.getDataEntityType().getProperties().get("project") == null) {
            return bill;
        }
        DynamicObject project = bill.getDynamicObject("project");
        return project == null ? bill : project;
    }

    /**
     * 字段类型：把实体字段 fieldKey 的类型写入 typeFieldKey 的 row 行，字段为空时清空
     *
     * @param view 界面
     * @param entityNumber 字段所在实体
     * @param fieldKey 字段标识
     * @param typeFieldKey 类型字段
     * @param row 行号
     */
    public static void setPropertyType(IFormView view, String entityNumber, Object fieldKey, String typeFieldKey, int row) {
        String type = null;
        if (fieldKey != null && !StringUtils.isBlank(fieldKey.toString()) && !StringUtils.isBlank(entityNumber)) {
            IDataEntityProperty prop = MetadataServiceHelper.getDataEntityType(entityNumber).getProperties().get(fieldKey.toString());
            type = prop == null ? null : ((DynamicProperty) prop).getType();
        }
        view.getModel().setValue(typeFieldKey, type, row);
    }
}
