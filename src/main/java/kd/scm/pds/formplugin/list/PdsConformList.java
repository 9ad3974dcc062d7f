/*
 * Limits the list to bills the current user may see as a project member. This only happens when a
 * system parameter enables bidder authority and the user is not a special user for
 * pds_conformbill.
 */
package kd.scm.pds.formplugin.list;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.ParamUtil;
import kd.scm.pds.common.util.PdsBizRoleUtil;

/**
 * 列表按项目成员权限过滤
 */
public class PdsConformList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        Object isbidderAuth = ParamUtil.getParamObj("0DUM2+6E41IA", "isbidderauth");
        // The filter applies only when the parameter is present and true; when it is absent or
        // false, the list stays unfiltered.
        if (null != isbidderAuth && (Boolean) isbidderAuth) {
            if (!PdsBizRoleUtil.isSpecialUser("pds_conformbill")) {
                List<Long> projectIdList = PdsBizRoleUtil.getProjMemberIDListByBizObj("pds_conformbill");
                // Rows are kept only when their srcbillid is one of the project ids where the user
                // is a member.
                QFilter idfilter = new QFilter("srcbillid", "in", projectIdList);
                e.addCustomQFilter(idfilter);
            }
        }
    }
}
