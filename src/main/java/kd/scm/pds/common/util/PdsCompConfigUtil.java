/*
 * Reads pds_compconfig records, the per-component field settings. One path collects a config's
 * required fields with their display names. Another picks, among all configs registered for a
 * component entity, the one that best matches a parent bill on a set of match keys, using a value
 * function built from the special-field and special-bill sets given here. The static getters
 * supply the default match keys and those sets.
 */
package kd.scm.pds.common.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.function.IGetValFunction;
import kd.scm.pds.common.function.PdsBillMatchValFunction;

/**
 * 组件字段配置（pds_compconfig）工具
 */
public class PdsCompConfigUtil {

    private PdsCompConfigUtil() {
    }

    /**
     * 组件配置的必录字段与名称
     *
     * @param compConfigId 组件配置 id
     */
    public static Map<String, String> getMustInputValByCompConfig(Object compConfigId) {
        Map<String, String> mustInputMap = new LinkedHashMap<>();
        // The id is passed through object2Long, so a null or unparsable id becomes 0.
        QFilter filter = new QFilter("id", "=", PdsCommonUtils.object2Long(compConfigId));
        // The filter restricts the result to entry rows flagged as required, so each returned row
        // is one required field.
        filter.and("entryentity.ismustinput", "=", true);
        for (DynamicObject row : QueryServiceHelper.query("pds_compconfig",
                "entryentity.fieldid as fieldid, entryentity.fieldname as fieldname, entryentity.displayname as displayname",
                filter.toArray())) {
            // The display name wins; a blank one falls back to the field name. The LinkedHashMap
            // keeps query order, and a repeated fieldid keeps its first position but takes the
            // last name.
            mustInputMap.put(row.getString("fieldid"), PdsCommonUtils.object2String(row.get("displayname"), row.getString("fieldname")));
        }
        return mustInputMap;
    }

    /**
     * 组件的字段配置：组件注册的业务对象为该组件，按匹配字段取与父单据最匹配的配置，匹配字段为空的配置为通用配置
     *
     * @param parentBill 父单据，可为空
     * @param compEntityKey 组件实体
     * @param matchKeys 匹配字段
     * @param function 取父单据匹配值
     * @return 配置，没有时为 null
     */
    public static DynamicObject getCompConfig(DynamicObject parentBill, String compEntityKey, List<String> matchKeys,
            IGetValFunction function) {
        DynamicObject best = null;
        // Starting at -1 lets a config with score 0 (no match values) be chosen as the general
        // fallback.
        int bestScore = -1;
        // Configs come sorted by number, and the strict comparison below keeps the first of
        // equally scored configs.
        for (DynamicObject config : BusinessDataServiceHelper.load("pds_compconfig", "id,component,operate,entryentity",
                new QFilter("component.bizobject", "=", compEntityKey).toArray(), "number")) {
            int score = 0;
            for (String key : matchKeys) {
                Object configVal = config.get(key);
                // Basedata match values are compared by primary key.
                configVal = configVal instanceof DynamicObject ? ((DynamicObject) configVal).getPkValue() : configVal;
                // An empty match value on the config places no restriction and adds nothing to the
                // score.
                if (configVal == null || "".equals(configVal)) {
                    continue;
                }
                Object billVal = function.getValue(parentBill, key);
                // Values are compared as strings; a missing or different bill value disqualifies
                // the config with score -1, which can never beat the initial -1.
                if (billVal == null || !String.valueOf(billVal).equals(String.valueOf(configVal))) {
                    score = -1;
                    break;
                }
                score++;
            }
            // Example: config A has an empty biznode (score 0) and config B's biznode equals the
            // parent's (score 1), so B is returned; if B's biznode differs, A is returned.
            if (score > bestScore) {
                best = config;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * 匹配字段
     */
    public static List<String> getGroupKeys() {
        // Returns a fixed-size list from Arrays.asList, which cannot be added to.
        return Arrays.asList("biznode");
    }

    /**
     * 取父单据匹配值的函数
     */
    public static IGetValFunction getFunction(Set<String> specialFields, Set<String> specialBills) {
        // A new function is built on every call from the sets passed in.
        return new PdsBillMatchValFunction(specialFields, specialBills);
    }

    /**
     * 特殊字段：业务节点不取单据同名字段，取单据所在节点
     */
    public static Set<String> getSpecialFields() {
        // Each call returns a new mutable set.
        return new HashSet<>(Arrays.asList("biznode"));
    }

    /**
     * 特殊单据：其节点为其业务对象的节点
     */
    public static Set<String> getSpecialBills() {
        return new HashSet<>(Arrays.asList("src_project", "src_purlist"));
    }
}
