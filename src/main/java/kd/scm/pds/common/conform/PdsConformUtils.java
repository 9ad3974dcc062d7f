/*
 * Runs conformity checks on a bill against the schemes stored for its entity and operation, and
 * saves the outcome in a conformity bill linked to the source bill. getConformResult loads or
 * creates that result bill and clears its rows. It then runs every check item of every matching
 * scheme through check and saves the rows with a combined pass flag. isConformUnPass wraps it to
 * tell the user about failures, and showConformResult opens the stored result. The conformcheck
 * operation key selects all schemes of the entity instead of the schemes of one operation.
 */
package kd.scm.pds.common.conform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 符合性检查工具：按单据的实体与操作找到符合性校验方案（pds_conformscheme），逐项运行其校验项，
 * 结果存于该单据的符合性审查单（pds_conformbill）。
 * 校验项的每个参数（扩展数据）以编码指明单据字段，参数值为字段应有的值，参数值为空时字段须已填写。
 */
public class PdsConformUtils {

    /** 查看符合性检查结果：检查单据的全部方案 */
    public static final String CONFORM_CHECK = "conformcheck";

    private static final String SCHEME_ENTITY = "pds_conformscheme";
    private static final String CONFORM_BILL = "pds_conformbill";

    /** 可受符合性控制的操作 */
    private static final String[] VALID_OP_KEYS = {"save", "submit", "audit", CONFORM_CHECK};

    private PdsConformUtils() {
    }

    /**
     * 可受符合性控制的操作，每次调用得到新的集合
     */
    public static Set<String> getValidOpKeys() {
        // A new HashSet is built each time, so callers may change it without affecting
        // VALID_OP_KEYS.
        return new HashSet<>(Arrays.asList(VALID_OP_KEYS));
    }

    /**
     * 单据的实体与操作是否有符合性校验方案
     */
    public static boolean isNeedConformControl(ExtPluginContext context) {
        // Queries the schemes on every call and is true when at least one matches.
        return getSchemes(context).length > 0;
    }

    /**
     * 运行方案的校验项，结果存入单据的符合性审查单
     *
     * @return 符合性审查单
     */
    public static DynamicObject getConformResult(ExtPluginContext context) {
        DynamicObject[] conformBills = loadConformBills(context);
        DynamicObject conformBill;
        // A result bill that already exists for the same entity and bill id is reused, so repeated
        // checks overwrite it rather than add more. Only the first one found is used.
        if (conformBills.length > 0) {
            conformBill = conformBills[0];
        } else {
            conformBill = BusinessDataServiceHelper.newDynamicObject(CONFORM_BILL);
            // A new result bill takes its number from the code rule and is linked to the source
            // bill by entity and bill id.
            conformBill.set("billno", CodeRuleServiceHelper.getNumber(CONFORM_BILL, conformBill, null));
            conformBill.set("srcentity", context.getEntityId());
            conformBill.set("srcbillid", context.getBillId());
        }
        DynamicObjectCollection resultRows = conformBill.getDynamicObjectCollection("entryentity");
        // Old rows are cleared so the result holds only this run.
        resultRows.clear();
        boolean pass = true;
        for (DynamicObject scheme : getSchemes(context)) {
            for (DynamicObject itemRow : scheme.getDynamicObjectCollection("entryentity")) {
                // Every item is run and recorded even after a failure, so the result lists all
                // failing items, not only the first.
                String failure = check(context.getBillObj(), itemRow);
                DynamicObject resultRow = resultRows.addNew();
                resultRow.set("checkitem", itemRow.get("checkitem"));
                resultRow.set("ispass", failure == null);
                resultRow.set("description", failure);
                // The bill passes only when every item passes; with no schemes or no items it
                // passes.
                pass = pass && failure == null;
            }
        }
        // Stores the operation key of the latest run, replacing any earlier one.
        conformBill.set("operation", context.getOperationKey());
        conformBill.set("ispass", pass);
        SaveServiceHelper.save(new DynamicObject[] {conformBill});
        return conformBill;
    }

    /**
     * 打开单据的符合性审查单
     */
    public static void showConformResult(ExtPluginContext context) {
        DynamicObject[] conformBills = loadConformBills(context);
        if (conformBills.length == 0) {
            context.getView().showTipNotification(ResManager.loadKDString("没有符合性检查结果。", "PdsConformUtils_0", "scm-pds-common"));
            return;
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(CONFORM_BILL);
        parameter.setPkId(conformBills[0].getPkValue());
        context.getView().showForm(parameter);
    }

    /**
     * 运行符合性检查，未通过时提示未通过的校验项
     *
     * @return 未通过为 true
     */
    public static boolean isConformUnPass(ExtPluginContext context) {
        DynamicObject conformBill = getConformResult(context);
        // The check runs and saves its result even on success; a pass returns false without any
        // message.
        if (conformBill.getBoolean("ispass")) {
            return false;
        }
        List<String> failures = new ArrayList<>();
        for (DynamicObject row : conformBill.getDynamicObjectCollection("entryentity")) {
            if (!row.getBoolean("ispass")) {
                failures.add(row.getString("description"));
            }
        }
        context.getView().showTipNotification(ResManager.loadKDString("符合性检查未通过：%s", "PdsConformUtils_1",
                "scm-pds-common", String.join("", failures)));
        return true;
    }

    /**
     * 单据实体的方案；查看结果时取全部方案，否则取该操作的方案
     */
    private static DynamicObject[] getSchemes(ExtPluginContext context) {
        QFilter filter = new QFilter("bizobject", "=", context.getEntityId());
        // Outside conformcheck only the operation's schemes match, so submit sees just the schemes
        // whose operation is submit.
        if (!CONFORM_CHECK.equals(context.getOperationKey())) {
            filter.and("operation", "=", context.getOperationKey());
        }
        return PdsCommonUtils.loadBillObjsByQFilter(SCHEME_ENTITY, filter);
    }

    private static DynamicObject[] loadConformBills(ExtPluginContext context) {
        QFilter filter = new QFilter("srcentity", "=", context.getEntityId());
        filter.and("srcbillid", "=", context.getBillId());
        return PdsCommonUtils.loadBillObjsByQFilter(CONFORM_BILL, filter);
    }

    /**
     * 运行一个校验项
     *
     * @return 未通过的说明，通过为 null
     */
    private static String check(DynamicObject bill, DynamicObject itemRow) {
        // Parameter rows are checked in order, and the first failing row gives the message. A row
        // with no parameter or a blank number is skipped.
        for (DynamicObject paramRow : itemRow.getDynamicObjectCollection("subentryentity")) {
            DynamicObject parameter = paramRow.getDynamicObject("parameter");
            String fieldKey = parameter == null ? null : parameter.getString("number");
            if (StringUtils.isBlank(fieldKey)) {
                continue;
            }
            IDataEntityProperty prop = bill.getDataEntityType().getProperties().get(fieldKey);
            // A field code the bill does not have fails the item instead of being skipped.
            if (prop == null) {
                return ResManager.loadKDString("单据没有校验参数%s的字段。", "PdsConformUtils_2", "scm-pds-common", fieldKey);
            }
            // The field's display name is used in the messages; the cast requires the property to
            // be a DynamicProperty.
            String fieldName = ((DynamicProperty) prop).getDisplayNameText();
            String expected = paramRow.getString("paramvalue");
            // A blank expected value only requires the field to be filled; otherwise the field
            // must equal the trimmed expected value.
            if (StringUtils.isBlank(expected)) {
                if (!isFilled(bill.get(fieldKey))) {
                    return ResManager.loadKDString("%s未填写。", "PdsConformUtils_3", "scm-pds-common", fieldName);
                }
            } else if (!isEqual(bill.get(fieldKey), expected.trim())) {
                return ResManager.loadKDString("%1$s应为%2$s。", "PdsConformUtils_4", "scm-pds-common", fieldName, expected.trim());
            }
        }
        // null means pass, so an item with no usable parameter rows always passes.
        return null;
    }

    private static boolean isFilled(Object value) {
        // Filled means a non-empty collection, a non-zero number (0.00 counts as empty), true for
        // a boolean, or a non-blank string form for anything else.
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).signum() != 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && !StringUtils.isBlank(value.toString());
    }

    private static boolean isEqual(Object value, String expected) {
        // Reference fields are compared by primary key, so for a base-data field the expected
        // value is its id; expected "1001" matches a referenced object whose pk is 1001.
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        if (plain instanceof Number) {
            // Numbers are compared by value, so 5.0 equals expected "5". A non-numeric expected
            // value fails the check instead of throwing.
            try {
                return new BigDecimal(plain.toString()).compareTo(new BigDecimal(expected)) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        // Other values are compared as exact, case-sensitive strings; a null value becomes "null"
        // and a boolean becomes "true" or "false".
        return expected.equals(String.valueOf(plain));
    }
}
