/*
 * Queries role data for the user of the current request. It checks whether that user is a special
 * user for a business object, and finds which projects list the user in their member entry.
 */
package kd.scm.pds.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务角色工具：特殊用户与项目成员
 */
public class PdsBizRoleUtil {

    private PdsBizRoleUtil() {
    }

    /**
     * 当前用户是否为该业务对象的特殊用户（不按项目成员过滤）
     *
     * @param bizObjKey 业务对象
     */
    public static boolean isSpecialUser(String bizObjKey) {
        // The check matches on both the current user and the business object, so it is an exact
        // pair lookup.
        QFilter filter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        filter.and("bizobject", "=", bizObjKey);
        return QueryServiceHelper.exists("pds_specialuser", filter.toArray());
    }

    /**
     * 当前用户为成员的项目 id
     *
     * @param bizObjKey 业务对象
     */
    public static List<Long> getProjMemberIDListByBizObj(String bizObjKey) {
        QFilter filter = new QFilter("memberentry.user", "=", RequestContext.get().getCurrUserId());
        List<Long> projectIds = new ArrayList<>();
        // Duplicate ids, which occur when the user appears in several member rows of one project,
        // are dropped while first-seen order is kept.
        for (DynamicObject row : QueryServiceHelper.query("src_project", "id", filter.toArray())) {
            if (!projectIds.contains(row.getLong("id"))) {
                projectIds.add(row.getLong("id"));
            }
        }
        return projectIds;
    }
}
