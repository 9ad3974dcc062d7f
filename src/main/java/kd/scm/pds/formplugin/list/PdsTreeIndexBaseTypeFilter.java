/*
 * Limits tree nodes to index base types that fit the scheme type passed to the form. getQFilter
 * reads the schemetype custom parameter through getSchemeType, maps it in getBaseType to a fixed
 * set of base type codes, and returns an "in" filter on basetype.
 */
package kd.scm.pds.formplugin.list;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * <h3> 指标类别过滤</h3>
 */
public class PdsTreeIndexBaseTypeFilter implements IExtFilterPlugin {

    private static final long serialVersionUID = 1L;

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        // The set returned by getBaseType is used as it is, so an unmatched scheme type gives an
        // "in" filter over an empty set.
        QFilter nodeFilter = new QFilter("basetype", "in", getBaseType(context));
        return getQFilterMap(nodeFilter, null);
    }

    private String getSchemeType(ExtFilterContext context) {
        Map<String, Object> params = context.getView().getFormShowParameter().getCustomParams();
        // When the form was opened without a schemetype parameter, "1" is used, which selects the
        // widest set below.
        return PdsCommonUtils.object2String(params.get("schemetype"), "1");
    }

    private Set<String> getBaseType (ExtFilterContext context) {
        final Set<String> baseTypeSet = new HashSet<>(4);
        String schemeType = getSchemeType(context);
        // Each scheme type maps to its own codes: for example, schemetype "2" yields {"4", "7"},
        // and "3" yields only {"5"}.
        switch (schemeType){
            case "1": {
                baseTypeSet.add("1");
                baseTypeSet.add("2");
                baseTypeSet.add("3");
                baseTypeSet.add("6");
                break;
            }
            case "2": {
                baseTypeSet.add("4");
                baseTypeSet.add("7");
                break;
            }
            case "3": {
                baseTypeSet.add("5");
                break;
            }
            case "4": {
                baseTypeSet.add("8");
                break;
            }
            // Any other scheme type leaves the set empty.
            default: {
                break;
            }
        }
        return  baseTypeSet;
    }
}
