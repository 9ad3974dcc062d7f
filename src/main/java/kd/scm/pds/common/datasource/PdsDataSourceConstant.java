/*
 * Fixed column lists that the data source configuration stores as JSON rows in match_json,
 * field_json and attach_json, plus the system field names that target scanning leaves out of
 * header fields.
 */
package kd.scm.pds.common.datasource;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 数据源配置常量：子分录存入 JSON 的列，以及字段下拉中隐藏的系统字段
 */
public final class PdsDataSourceConstant {

    /** 主单据匹配（entry_match）存入 match_json 的列 */
    public static final String[] MATCH_FIELDS = {"queryfield", "valuefield", "queryfieldtype", "valuefieldtype", "matchdegree"};

    /** 字段映射（entry_field）存入 field_json 的列；先目标字段与源字段，再由它们带出的列，回显时带出值不被覆盖 */
    public static final String[] FIELD_FIELDS = {"targetfield", "sourcefield", "datatype", "srcfieldtype", "basedataentity", "colname"};

    /** 附件取值（entry_attach）存入 attach_json 的列 */
    public static final String[] ATTACH_FIELDS = {"srcentrykey", "srcpanelkey", "srcattfield"};

    /** 系统字段：创建、修改、审核信息，主数据内码与分录行号，不作为取值或关键字段 */
    public static final Set<String> SYSTEM_FIELD_BLACKLIST = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate", "masterid", "seq")));

    /**
     * Only static constants live here, so the class is never instantiated.
     */
    private PdsDataSourceConstant() {
    }
}
