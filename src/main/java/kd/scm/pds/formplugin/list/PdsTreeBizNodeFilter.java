/*
 * Limits tree nodes to the business nodes that rows of another entity refer to. That entity is
 * named by the "number" entry of the context's parameter map. The code reads biznode.number from
 * that entity, gathers the distinct values, and returns them as an "in" filter on the node number
 * through getQFilterMap.
 */
package kd.scm.pds.formplugin.list;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.extfilter.ExtFilterContext;
import kd.scm.pds.common.extfilter.IExtFilterPlugin;

/**
 * <h3> 业务节点树形过滤</h3>
 */
public class PdsTreeBizNodeFilter implements IExtFilterPlugin {

    @Override
    public Map<String, Object> getQFilter(ExtFilterContext context) {
        String entityName = ((String) context.getParamMap().get("number"));
        // Only rows whose own number is not null are read, and only the referenced node number is
        // selected.
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "biznode.number", new QFilter[]{
                new QFilter("number", "is not null", "")});
        // Rows that point at the same node collapse into one set entry; with no rows, the "in"
        // filter gets an empty set.
        Set<String> nodeSet = rows.stream().map(e -> e.getString("biznode.number")).collect(Collectors.toSet());
        QFilter nodeFilter =  new QFilter("number", "in", nodeSet);
        return getQFilterMap(nodeFilter, null);
    }
}
