/*
 * Shows a conflict-of-interest declaration for the tasks behind the current view and submits the
 * user's answer. Before data binding, showProjectInfo reads the handle ids from the view and loads
 * the project info and task records for them. It then collects the invited supplier names for the
 * tasks' projects and fills the content Html control, using the first matching pds_doctpl template
 * or, if there is none, plain lines. On the clarify operation, the radio group and description are
 * checked first, then clarifyHandle passes the handle ids, answer and description to
 * SrcMyTaskFacade and refreshes the parent view.
 */
package kd.scm.pds.formplugin;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pds.common.mytask.SrcMyTaskContext;
import kd.scm.pds.common.mytask.SrcMyTaskFacade;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 利益关系表单插件
 *
 */
public class PdsBenefitClarifyPlugin extends AbstractFormPlugin {
	/**
	 * 初始化的控制
	 * 
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		showProjectInfo();
	}

	/**
	 * Runs before data binding, so the Html content is set before the form is shown; a null handle
	 * id set returns early and leaves the control untouched.
	 */
	private void showProjectInfo() {
		Set<Long> handleIds = SrcMyTaskFacade.getHandleIdsFromView(this.getView());
		if (handleIds == null) {
			return;
		}
		Map<String, String> resultMap = SrcMyTaskFacade.getProjectInfoByHandleIds(handleIds);
		DynamicObject[] myTaskObjs = SrcMyTaskFacade.getMyTaskByHandleIds(handleIds);
		// Grouping tasks by the string project id merges tasks of the same project, so each
		// project appears once; the keys are then parsed back to Long for the supplier filter.
		Map<String, List<DynamicObject>> projectMap = Arrays.asList(myTaskObjs).stream()
				.collect(Collectors.groupingBy(e -> e.getString("project.id")));
		Set<Long> projectIds = projectMap.keySet().stream().map(e -> Long.valueOf(e)).collect(Collectors.toSet());
		String supplierInfo = getSupplierInfo(projectIds);

		// 默认模板的业务节点
		String content = null;
		// Sorting by isdefault descending, then by number, puts a default template first whenever
		// one matches, and only that first row is used.
		QFilter qFilter = new QFilter("biznode.number", "=", "01").and("letterstype", "=", "7");
		DynamicObjectCollection rows = QueryServiceHelper.query(
				"pds_doctpl", "number,content,isdefault", new QFilter[] {
						qFilter }, "isdefault desc,number");
		if (rows != null && rows.size() > 0) {
			content = rows.get(0).getString("content");

			// Placeholders are replaced as literal text, every occurrence of each, e.g. "Bid
			// {billno}" with billno B1 becomes "Bid B1".
			content = content.replace("{supplier}", supplierInfo);
			content = content.replace("{billno}", resultMap.get("billno"));
			content = content.replace("{bidname}", resultMap.get("bidname"));
		} else {
			// Without a template, the bill number, bid name and supplier list each end with a <br>
			// tag, so each shows on its own line.
			StringBuilder sb = new StringBuilder();
			sb.append(resultMap.get("billno")).append("<br>");
			sb.append(resultMap.get("bidname")).append("<br>");
			sb.append(supplierInfo).append("<br>");
			content = sb.toString();
		}
		Html html = (Html) this.getControl("content");
		html.setConent(content);
	}

	/**
	 * 操作前的控制
	 * 
	 * @param evt
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
		super.beforeDoOperation(evt);
		AbstractOperate formOperate = (AbstractOperate) evt.getSource();
		String operateKey = formOperate.getOperateKey();
		switch (operateKey) {
		// The checks run in order, and the first failure cancels the operation and leaves the
		// switch, so clarifyHandle only runs when an answer is chosen and, for answer "2", a
		// non-blank description is given.
		case "clarify":
			// 校验单选按钮
			if (getModel().getValue("radiogroupfield") == null || getModel().getValue("radiogroupfield").equals("")) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请选择是否有利益关系冲突，再进行确认。", "PdsBenefitClarifyPlugin_0",
								"scm-pds-formplugin", new Object[0]));
				evt.setCancel(true);
				break;
			}
			if (getModel().getValue("radiogroupfield").equals("2")
					&& (getModel().getValue("description") == null
							|| getModel().getValue("description").toString().trim().equals(""))) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("存在利益关系冲突，请填申报信息。", "PdsBenefitClarifyPlugin_1",
								"scm-pds-formplugin", new Object[0]));
				evt.setCancel(true);
				break;
			}
			clarifyHandle();
			break;
		default:
			break;
		}
	}

	/**
	 * 利益澄清处理
	 */
	private void clarifyHandle() {
		// Unlike showProjectInfo, an empty handle id set also returns here, so the facade is never
		// called without tasks.
		Set<Long> handleIds = SrcMyTaskFacade.getHandleIdsFromView(this.getView());
		if (handleIds == null || handleIds.size() <= 0) {
			return;
		}
		SrcMyTaskContext context = new SrcMyTaskContext();
		context.setHandleIds(handleIds);
		// 是否无利益关系
		boolean isnobenifit = this.getModel().getValue("radiogroupfield").equals("1");
		context.setIsnobenifit(isnobenifit);
		// 利益关系说明
		String description = this.getModel().getDataEntity().getString("description");
		context.setDescription(description);
		// 调用接口
		SrcMyTaskFacade.ClarifyHandle(context);
		this.getView().showMessage(context.getHandleMessage());

		// 刷新待办任务
		PdsCommonUtils.refreshParentView(this.getView());
	}

	/**
	 * 获取供应商信息
	 * 
	 * @param projectIds
	 * @return
	 */
	private String getSupplierInfo(Set<Long> projectIds) {
		// Joins the distinct names of suppliers invited to the given projects with commas, e.g.
		// names A, B, A give "A,B" or "B,A", since Collectors.toSet does not guarantee an order.
		StringBuilder sb = new StringBuilder();
		QFilter qfilters = new QFilter("billid", "in", projectIds).and("isinvite", "=", "1");

		DynamicObject[] rows = BusinessDataServiceHelper.load("src_supplierinvite",
				"suppliertype,supplier.name", qfilters.toArray());
		// Rows without a supplier name are dropped before the set removes duplicate names.
		Set<String> supplierSet = Arrays.asList(rows).stream()
				.filter(row -> null != row.getString("supplier.name"))
				.map(row -> row.getString("supplier.name")).collect(Collectors.toSet());
		for (String supplier : supplierSet) {
			// 如果是空的,就不要加逗号,否则要加逗号
			if (sb.toString().trim().length() == 0) {
				sb = sb.append(supplier);
			} else {
				sb = sb.append(',').append(supplier);
			}
		}
		return sb.toString();
	}
}
