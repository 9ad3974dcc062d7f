/*
 * Reads pending-task ids from the form's custom parameters and loads the matching src_mytask
 * records. It can then either summarise the tasks' projects or record an interest-relationship
 * declaration on them. Ids flow from getHandleIdsFromView into a SrcMyTaskContext. ClarifyHandle
 * loads, updates and saves every matched task in one batch, and reports the outcome through the
 * context's message.
 */
package kd.scm.pds.common.mytask;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 我的待办（src_mytask）：任务的项目、利益关系申报
 */
public class SrcMyTaskFacade {

    /** 我的待办 */
    public static final String MYTASK = "src_mytask";

    private SrcMyTaskFacade() {
    }

    /**
     * 界面参数 handleids（待办任务 id，逗号分隔或集合）；没有该参数时为 null
     */
    public static Set<Long> getHandleIdsFromView(IFormView view) {
        Object param = PdsCommonUtils.getCustomParamValue(view, "handleids");
        if (param == null) {
            return null;
        }
        Set<Long> handleIds = new LinkedHashSet<>();
        // A collection parameter is taken element by element; anything else is turned to text and
        // split on commas, so "12,34" yields ids 12 and 34 in that order.
        Object[] items = param instanceof Collection ? ((Collection<?>) param).toArray() : param.toString().split(",");
        for (Object item : items) {
            long id = PdsCommonUtils.object2Long(item);
            // Items that convert to 0 are skipped, and the LinkedHashSet drops repeated ids while
            // keeping first-seen order; a parameter with no usable id gives an empty set, not
            // null.
            if (id != 0L) {
                handleIds.add(id);
            }
        }
        return handleIds;
    }

    /**
     * 任务的项目编号（billno）和标的名称（bidname），多个项目以逗号连接
     */
    public static Map<String, String> getProjectInfoByHandleIds(Set<Long> handleIds) {
        Set<String> billnos = new LinkedHashSet<>();
        Set<String> bidnames = new LinkedHashSet<>();
        for (DynamicObject task : getMyTaskByHandleIds(handleIds)) {
            DynamicObject project = task.getDynamicObject("project");
            // Tasks without a project add nothing; equal bill numbers or names across tasks
            // collapse to one entry before joining, so the two joined strings need not have the
            // same number of parts.
            if (project != null) {
                billnos.add(PdsCommonUtils.object2String(project.getString("billno"), ""));
                bidnames.add(PdsCommonUtils.object2String(project.getString("bidname"), ""));
            }
        }
        Map<String, String> info = new HashMap<>();
        // With no matching tasks both keys are still present, holding empty strings.
        info.put("billno", String.join(",", billnos));
        info.put("bidname", String.join(",", bidnames));
        return info;
    }

    /**
     * 任务
     */
    public static DynamicObject[] getMyTaskByHandleIds(Set<Long> handleIds) {
        // Ids with no record simply produce no element, so the array may be shorter than the id
        // set.
        return BusinessDataServiceHelper.load(MYTASK, "id,project,handlestatus",
                new QFilter("id", "in", handleIds).toArray());
    }

    /**
     * 利益关系申报：记录到任务上（是否无利益关系、说明、处理人和时间），任务变为已处理
     */
    public static boolean ClarifyHandle(SrcMyTaskContext context) {
        DynamicObject[] tasks = getMyTaskByHandleIds(context.getHandleIds());
        // Fails only when none of the ids match; if some match, those are updated and the rest are
        // ignored without a message.
        if (tasks.length == 0) {
            context.setHandleMessage(ResManager.loadKDString("待办任务不存在。", "SrcMyTaskFacade_0", "scm-pds-common"));
            return false;
        }
        for (DynamicObject task : tasks) {
            task.set("isnobenifit", context.isIsnobenifit());
            task.set("description", context.getDescription());
            // Every task in the batch gets the same declaration and the current request user as
            // handler; handlestatus 1 is the value written for a handled task.
            task.set("handler", RequestContext.get().getCurrUserId());
            task.set("handletime", new Date());
            task.set("handlestatus", "1");
        }
        // All tasks are saved in one call, after every field on every task has been set.
        SaveServiceHelper.save(tasks);
        context.setHandleMessage(ResManager.loadKDString("利益关系申报成功。", "SrcMyTaskFacade_1", "scm-pds-common"));
        return true;
    }
}
