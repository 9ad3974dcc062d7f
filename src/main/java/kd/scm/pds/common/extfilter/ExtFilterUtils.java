/*
 * Reads configuration rows through ExtParameterUtils and uses them in two ways. getExtQFilters
 * creates each row's plugin class by reflection and ANDs the returned filters onto enable = "1".
 * getMatchFields counts how many configured match fields are filled on the current bill.
 * setPropertyType resolves a field path that may contain dots through entries and base data, then
 * writes a type code into an entry row. Plugins exchange data only through ExtFilterContext and
 * the map that IExtFilterPlugin.getQFilterMap builds under the key QFILTER.
 */
package kd.scm.pds.common.extfilter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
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
        // "number" is put first, so a caller's own "number" entry in paramMap overrides it.
        Map<String, Object> params = new HashMap<>(8);
        params.put("number", number);
        if (paramMap != null) {
            params.putAll(paramMap);
        }
        ExtFilterContext context = new ExtFilterContext(view, params);
        // The enable filter is always present, even when no row has a plugin.
        QFilter result = new QFilter("enable", "=", "1");
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            // Rows without a plugin class add nothing.
            String pluginClass = row.getString("pluginclass");
            if (StringUtils.isBlank(pluginClass)) {
                continue;
            }
            // A new plugin instance is created for every row on every call; nothing is cached.
            Map<String, Object> filterMap = newPlugin(pluginClass).getQFilter(context);
            Object filter = filterMap == null ? null : filterMap.get(QFILTER);
            // A null map or a null QFILTER entry adds nothing; a value that is not a QFilter fails
            // with ClassCastException.
            if (filter != null) {
                result.and((QFilter) filter);
            }
        }
        return result;
    }

    private static IExtFilterPlugin newPlugin(String className) {
        try {
            // The class name is trimmed and needs an accessible no-argument constructor; any
            // reflection failure is rethrown as IllegalStateException naming the class.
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
        // The entity here is always pds_extfilter, whereas getExtQFilters takes it as a parameter.
        DynamicObject config = ExtParameterUtils.getExtParameterObjByNumber("pds_extfilter", number);
        if (config == null) {
            return 0;
        }
        DynamicObject bill = view.getModel().getDataEntity();
        int count = 0;
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            String fieldKey = row.getString("fieldkey");
            // A configured field that the bill's entity does not have is skipped silently.
            if (StringUtils.isBlank(fieldKey) || bill.getDataEntityType().getProperties().get(fieldKey) == null) {
                continue;
            }
            Object value = bill.get(fieldKey);
            // A collection counts when it is non-empty. Any other value counts when it is
            // non-null, its text is not blank and its text is not "0". So a Long 0 is not counted,
            // but a decimal whose text is "0.00" is.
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
        // The bill itself is returned for a null bill, for an entity without a project field and
        // for an empty project, so callers cannot tell these cases from a real project.
        if (bill == null || bill.getDataEntityType().getProperties().get("project") == null) {
            return bill;
        }
        DynamicObject project = bill.getDynamicObject("project");
        return project == null ? bill : project;
    }

    /**
     * 字段类型：把实体上字段的类型代码写入分录行的类型字段。类型代码：0 文本及其他，1 整数，2 长整数，3 小数，
     * 4 日期，5 日期时间，7 布尔，8 基础资料，9 下拉或辅助资料。
     *
     * @param view 界面
     * @param entityNumber 字段所在实体
     * @param fieldKey 字段标识，分录字段可写作“分录标识.字段标识”，基础资料的属性可写作“字段标识.属性标识”；为空或实体上没有时写入空值
     * @param typeFieldKey 分录上的类型字段
     * @param row 分录行
     */
    public static void setPropertyType(IFormView view, String entityNumber, Object fieldKey, String typeFieldKey, int row) {
        String key = fieldKey == null ? null : fieldKey.toString();
        // A blank key writes a null type code.
        IDataEntityProperty prop = StringUtils.isBlank(key) ? null
                : findProperty(MetadataServiceHelper.getDataEntityType(entityNumber), key);
        // A path that does not resolve also writes null.
        view.getModel().setValue(typeFieldKey, prop == null ? null : typeCode(prop), row);
    }

    private static IDataEntityProperty findProperty(EntityType type, String path) {
        // Only a dot after the first character splits the path; a path starting with '.' is looked
        // up whole.
        int dot = path.indexOf('.');
        // Example: "entryentity.material.number" finds entryentity, recurses into its item type
        // with "material.number", then into the base data entity of material with "number".
        IDataEntityProperty head = type.findProperty(dot > 0 ? path.substring(0, dot) : path);
        if (dot <= 0 || head == null) {
            return head;
        }
        if (head instanceof EntryProp) {
            return findProperty((EntityType) ((EntryProp) head).getItemType(), path.substring(dot + 1));
        }
        if (head instanceof BasedataProp) {
            return findProperty(MetadataServiceHelper.getDataEntityType(((BasedataProp) head).getBaseEntityId()),
                    path.substring(dot + 1));
        }
        // A dotted path through any other kind of property resolves to nothing.
        return null;
    }

    private static String typeCode(IDataEntityProperty prop) {
        // The checks run in this order and the first match decides the code, so the order matters
        // for any property that is an instance of more than one of these classes.
        if (prop instanceof BasedataProp) {
            return "8";
        }
        if (prop instanceof ComboProp || prop instanceof AssistantProp) {
            return "9";
        }
        if (prop instanceof BooleanProp) {
            return "7";
        }
        if (prop instanceof DateTimeProp) {
            return "5";
        }
        if (prop instanceof DateProp) {
            return "4";
        }
        if (prop instanceof DecimalProp) {
            return "3";
        }
        if (prop instanceof LongProp) {
            return "2";
        }
        return prop instanceof IntegerProp ? "1" : "0";
    }
}
