/*
 * Drives the letter form. The init methods fill the bill number, status, source reference,
 * publisher, portal text, supplier rows and default templates; initVisible and initPage then set
 * the tabs, the save button and the supplier tree. showDocContent fills each supplier row's notice
 * from its template and the source bill, then rebuilds the page. The page cache key CURRENT_NODE
 * records which supplier's notice is mirrored in the bill's content field. The source reference in
 * the context must be set first, because every call reloads the source bill through it.
 */
package kd.scm.pds.common.message;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.pds.common.constant.PdsMessageConstant;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 函件消息：来源单据（定标、合同）的供应商函件。每个供应商行的函件是其函件类型模板的内容，模板中的 {key} 标签
 * 取来源单据的值（{来源单据$字段} 或 {字段}），{supplier} 为供应商名称，{windetail} 为供应商的明细表。
 */
public class PdsMessageFacade {

    /** 供应商树 */
    private static final String TREE = "treeviewap";

    /** 来源单据的明细分录 */
    private static final String DETAIL_ENTRY = "entryentity";

    /**
     * Matches a brace-delimited tag with no nested braces, and group 1 is its text: in "Dear
     * {supplier}" group 1 is "supplier", and in "{a{b}" only "{b}" matches.
     */
    private static final Pattern TAG = Pattern.compile("\\{([^{}]+)}");

    private PdsMessageFacade() {
    }

    /**
     * 新单的基本信息：单据编号、状态和来源单据
     */
    public static void initBaseInfo(PdsMessageContext ctx) {
        DynamicObject bill = ctx.getBillObj();
        // An existing number is kept, so running init again doesn't renumber the bill.
        if (StringUtils.isBlank(bill.getString("billno"))) {
            bill.set("billno", CodeRuleServiceHelper.getNumber(ctx.getView().getEntityId(), bill, null));
        }
        // Status is overwritten unconditionally with the saved value.
        bill.set("billstatus", BillStatusEnum.SAVE.getVal());
        bill.set("srcbilltype", ctx.getSrcBillType());
        bill.set("srcbillid", ctx.getSrcBillId());
        // srcbillno stays unset when loadSrcBill returns null.
        DynamicObject srcBill = loadSrcBill(ctx);
        if (srcBill != null) {
            bill.set("srcbillno", srcBill.getString("billno"));
        }
    }

    /**
     * 发布人：当前用户
     */
    public static void initPublisher(PdsMessageContext ctx) {
        ctx.getBillObj().set("publisher", RequestContext.get().getCurrUserId());
    }

    /**
     * 门户消息：为空时按来源单据编号生成
     */
    public static void initPortalMessage(PdsMessageContext ctx) {
        DynamicObject bill = ctx.getBillObj();
        // Reads srcbillno, so initBaseInfo must run first for the text to name the source bill.
        if (StringUtils.isBlank(bill.getString("portalmsg"))) {
            bill.set("portalmsg", ResManager.loadKDString("您有一份关于“%s”的函件，请查阅。", "PdsMessageFacade_0",
                    "scm-pds-common", bill.getString("srcbillno")));
        }
    }

    /**
     * 供应商行：没有时取来源单据的供应商，中标的为中标（或预中标）通知书，未中标的为未中标通知书；界面参数
     * letterstype 只取该类型的供应商
     */
    public static void initSupplier(PdsMessageContext ctx) {
        DynamicObjectCollection rows = ctx.getBillObj().getDynamicObjectCollection(PdsMessageUtils.SUPPLIER_ENTRY);
        DynamicObject srcBill = loadSrcBill(ctx);
        // Existing rows are never touched, so this only seeds a bill whose supplier entry is
        // empty.
        if (!rows.isEmpty() || srcBill == null) {
            return;
        }
        // A missing letterstype parameter becomes an empty string, which keeps all types.
        String letterType = PdsCommonUtils.object2String(PdsCommonUtils.getCustomParamValue(ctx.getView(), "letterstype"), "");
        // Only an explicit PREWIN request gives winners the pre-win type; otherwise winners get
        // WIN.
        String winType = PdsLettersTypeEnum.PREWIN.getVal().equals(letterType) ? PdsLettersTypeEnum.PREWIN.getVal()
                : PdsLettersTypeEnum.WIN.getVal();
        // LinkedHashMap keeps one entry per supplier in first-seen order: the header supplier
        // first, then the detail suppliers.
        Map<Object, String> types = new LinkedHashMap<>();
        Object supplier = readPath(srcBill, "supplier.id");
        if (supplier != null) {
            types.put(supplier, winType);
        }
        for (DynamicObject detail : details(srcBill)) {
            supplier = readPath(detail, "supplier.id");
            if (supplier != null) {
                // A detail entry without an iswin field counts every row as a win.
                boolean win = detail.getDataEntityType().getProperties().get("iswin") == null || detail.getBoolean("iswin");
                // A supplier on several details wins if any of them wins: for (S1 fail, then S1
                // win) the merge keeps the new win, and for (win, then fail) it keeps the old win,
                // because whichever side equals winType is kept.
                types.merge(supplier, win ? winType : PdsLettersTypeEnum.FAIL.getVal(), (a, b) -> winType.equals(a) ? a : b);
            }
        }
        types.forEach((pk, type) -> {
            // With letterstype WIN, a supplier that only failed gets no row.
            if (letterType.isEmpty() || letterType.equals(type)) {
                DynamicObject row = rows.addNew();
                row.set("supplier", pk);
                row.set("supletterstype", type);
            }
        });
    }

    /**
     * 函件模板：模板字段为空时取该函件类型的默认模板
     */
    public static void initLettersTpl(PdsMessageContext ctx) {
        DynamicObject bill = ctx.getBillObj();
        // Template fields are named bizType plus tplType: one per letter type present on the
        // supplier rows, times each template kind in TPL_TYPES.
        for (String bizType : PdsMessageUtils.getBizTypes(bill)) {
            for (String tplType : PdsMessageConstant.TPL_TYPES()) {
                String key = bizType + tplType;
                // Skipped when the bill type lacks that field or a template is already chosen, so
                // the user's choice survives.
                if (bill.getDataEntityType().getProperties().get(key) == null || bill.getDynamicObject(key) != null) {
                    continue;
                }
                // Default templates sort first, then by number, and the first row is taken.
                DynamicObjectCollection tpls = QueryServiceHelper.query("pds_doctpl", "id",
                        getTplFilter(ctx, bizType).toArray(), "isdefault desc,number");
                if (!tpls.isEmpty()) {
                    bill.set(key, tpls.get(0).get("id"));
                }
            }
        }
    }

    /**
     * 显示单据的函件类型页签；函件已生成且单据可编辑时显示保存按钮
     */
    public static void initVisible(PdsMessageContext ctx) {
        DynamicObject bill = ctx.getBillObj();
        IFormView view = ctx.getView();
        for (String bizType : PdsMessageUtils.getBizTypes(bill)) {
            // Only tabs for the letter types present are shown; other tabs aren't hidden here.
            view.setVisible(Boolean.TRUE, "tabpageap" + lettersType(bizType).getVal());
        }
        boolean built = false;
        for (DynamicObject row : bill.getDynamicObjectCollection(PdsMessageUtils.SUPPLIER_ENTRY)) {
            // built turns true once any row has a non-blank notice, which is the case after
            // showDocContent has produced content.
            built = built || !StringUtils.isBlank(row.getString("notice"));
        }
        String billStatus = bill.getString("billstatus");
        // A blank status counts as editable, which covers bills that have no status yet.
        boolean editable = StringUtils.isBlank(billStatus) || BillStatusEnum.SAVE.getVal().equals(billStatus);
        view.setVisible(editable && built, "bar_save");
    }

    /**
     * 供应商树（根节点、函件类型、供应商），并显示当前供应商（没有时为第一个）的函件
     */
    public static void initPage(PdsMessageContext ctx) {
        DynamicObject bill = ctx.getBillObj();
        List<TreeNode> nodes = new ArrayList<>();
        // The root has an empty parent id. Letter type nodes hang under it, and supplier nodes
        // hang under their type node, keyed by the supplier field's string value, the same value
        // getSupplierRow matches on.
        nodes.add(new TreeNode("", PdsMessageConstant.TREE_ROOT,
                ResManager.loadKDString("供应商", "PdsMessageFacade_1", "scm-pds-common")));
        for (String bizType : PdsMessageUtils.getBizTypes(bill)) {
            nodes.add(new TreeNode(PdsMessageConstant.TREE_ROOT, bizType, lettersType(bizType).getName()));
        }
        DynamicObject first = null;
        for (DynamicObject row : bill.getDynamicObjectCollection(PdsMessageUtils.SUPPLIER_ENTRY)) {
            String bizType = PdsMessageUtils.getBizType(row);
            // Rows with an unknown letter type or no supplier are left out of the tree and can't
            // become the first row.
            if (bizType != null && row.getDynamicObject("supplier") != null) {
                nodes.add(new TreeNode(bizType, row.getString("supplier"), row.getString("supplier.name")));
                first = first == null ? row : first;
            }
        }
        TreeView tree = ctx.getView().getControl(TREE);
        // Clears the tree before adding, so repeated calls after property changes don't duplicate
        // nodes.
        tree.deleteAllNodes();
        tree.addNodes(nodes);
        // Prefers the supplier held in the page cache, so a rebuild keeps the user's selection; a
        // cached node whose row is gone falls back to the first supplier.
        DynamicObject current = PdsMessageUtils.getCurrentRow(ctx);
        if (current != null || first != null) {
            showNotice(ctx, current != null ? current : first);
        }
    }

    /**
     * 发布方式必填
     */
    public static boolean verifySendType(PdsMessageContext ctx) {
        if (StringUtils.isBlank(ctx.getBillObj().getString("sendtype"))) {
            ctx.getView().showTipNotification(ResManager.loadKDString("请选择发布方式。", "PdsMessageFacade_2", "scm-pds-common"));
            return false;
        }
        return true;
    }

    /**
     * 按模板生成每个供应商的函件，再显示当前供应商的函件
     */
    public static void showDocContent(PdsMessageContext ctx) {
        DynamicObject bill = ctx.getBillObj();
        DynamicObject srcBill = loadSrcBill(ctx);
        for (DynamicObject row : bill.getDynamicObjectCollection(PdsMessageUtils.SUPPLIER_ENTRY)) {
            String bizType = PdsMessageUtils.getBizType(row);
            String key = bizType + PdsMessageConstant.TPL;
            // A row with an unknown type, or a bill without the matching template field, gets an
            // empty notice instead of an error; every row's notice is overwritten, including text
            // edited by hand.
            DynamicObject tpl = bizType == null || bill.getDataEntityType().getProperties().get(key) == null ? null
                    : bill.getDynamicObject(key);
            row.set("notice", tpl == null || srcBill == null ? ""
                    : fillTags(tpl.getString("content"), srcBill, row, ctx.isOnlyShowWinDetail()));
        }
        // Rebuilding the page copies the current row's new notice into content again.
        initPage(ctx);
    }

    /**
     * 改了模板或是否只显示中标明细时重新生成函件，改了供应商或函件类型时重建供应商树
     */
    public static void propertyChangeHandle(PdsMessageContext ctx, PropertyChangedArgs args) {
        String key = args.getProperty().getName();
        // Any field whose name ends with the TPL suffix triggers regeneration, including each
        // per-type template field.
        if (key.endsWith(PdsMessageConstant.TPL) || key.endsWith("onlyshowwindetail")) {
            showDocContent(ctx);
        } else if ("supplier".equals(key) || "supletterstype".equals(key)) {
            initPage(ctx);
        }
    }

    /**
     * 供应商只能选来源单据项目邀请的供应商；模板只能选该函件类型、来源单据业务节点的模板
     */
    public static void setBeforeF7Filter(PdsMessageContext ctx, BeforeF7SelectEvent evt, DynamicObject bill) {
        String key = evt.getProperty().getName();
        if ("supplier".equals(key)) {
            DynamicObject srcBill = loadSrcBill(ctx);
            // Reads invitations in src_supplierinvite for the source bill's project, keeping only
            // invited ones, and the F7 is then limited to those supplier ids.
            QFilter filter = new QFilter("billid", "=", srcBill == null ? null : readPath(srcBill, "project.id"))
                    .and("isinvite", "=", "1");
            List<Object> supplierIds = new ArrayList<>();
            for (DynamicObject invite : BusinessDataServiceHelper.load("src_supplierinvite", "supplier", filter.toArray())) {
                supplierIds.add(readPath(invite, "supplier.id"));
            }
            evt.addCustomQFilter(new QFilter("id", "in", supplierIds));
        } else if (key.endsWith(PdsMessageConstant.TPL) && bill.getDataEntityType().getProperties().get(key) != null) {
            // Strips the TPL suffix to get the business type back, so the same filter as in
            // initLettersTpl applies.
            evt.addCustomQFilter(getTplFilter(ctx, key.substring(0, key.length() - PdsMessageConstant.TPL.length())));
        }
    }

    /**
     * 点击供应商节点：显示该供应商的函件
     */
    public static void treeNodeClick(PdsMessageContext ctx, String nodeId) {
        // Clicks on nodes that match no supplier row do nothing.
        DynamicObject row = PdsMessageUtils.getSupplierRow(ctx.getBillObj(), nodeId);
        if (row != null) {
            showNotice(ctx, row);
        }
    }

    private static void showNotice(PdsMessageContext ctx, DynamicObject row) {
        String nodeId = row.getString("supplier");
        // The node is cached first so setNoticeContentSaveStatus and initPage can find this row
        // later; content is the single editor shared by all suppliers.
        ctx.getView().getPageCache().put(PdsMessageUtils.CURRENT_NODE, nodeId);
        ctx.getBillObj().set("content", row.getString("notice"));
        TreeView tree = ctx.getView().getControl(TREE);
        tree.focusNode(new TreeNode(PdsMessageUtils.getBizType(row), nodeId, row.getString("supplier.name")));
    }

    private static PdsLettersTypeEnum lettersType(String bizType) {
        // bizType is the lower-case enum name from PdsMessageUtils.getBizType, so upper-casing
        // restores the constant name; any other string throws IllegalArgumentException.
        return PdsLettersTypeEnum.valueOf(bizType.toUpperCase(Locale.ROOT));
    }

    private static QFilter getTplFilter(PdsMessageContext ctx, String bizType) {
        return new QFilter("letterstype", "=", lettersType(bizType).getVal()).and("biznode.bizobject", "=",
                ctx.getSrcBillType());
    }

    private static DynamicObject loadSrcBill(PdsMessageContext ctx) {
        // A blank type or zero id means there is no source bill, and callers treat null as nothing
        // to fill.
        if (StringUtils.isBlank(ctx.getSrcBillType()) || ctx.getSrcBillId() == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(ctx.getSrcBillId(), ctx.getSrcBillType());
    }

    private static List<DynamicObject> details(DynamicObject srcBill) {
        // Source bills without the detail entry yield an empty list, so callers can loop without a
        // check.
        return srcBill.getDataEntityType().getProperties().get(DETAIL_ENTRY) == null ? new ArrayList<>()
                : srcBill.getDynamicObjectCollection(DETAIL_ENTRY);
    }

    /** 路径（如 project.id）的值，路径上没有的属性为 null */
    private static Object readPath(DynamicObject obj, String path) {
        Object value = obj;
        // For "project.id" it steps bill to project to id; a missing property, or a step whose
        // value is not an object such as a null project, returns null.
        for (String name : path.split("\\.")) {
            if (!(value instanceof DynamicObject)
                    || ((DynamicObject) value).getDataEntityType().getProperties().get(name) == null) {
                return null;
            }
            value = ((DynamicObject) value).get(name);
        }
        return value;
    }

    private static String fillTags(String content, DynamicObject srcBill, DynamicObject row, boolean onlyShowWinDetail) {
        // Null template content is treated as empty and gives an empty notice.
        Matcher matcher = TAG.matcher(content == null ? "" : content);
        StringBuffer text = new StringBuffer();
        String srcBillType = srcBill.getDataEntityType().getName();
        while (matcher.find()) {
            String tag = matcher.group(1);
            String value = null;
            if ("supplier".equals(tag)) {
                value = row.getString("supplier.name");
            } else if ("windetail".equals(tag)) {
                value = winDetail(srcBill, row.getString("supplier"), onlyShowWinDetail);
            } else if (!tag.contains("$") || tag.startsWith(srcBillType + "$")) {
                String path = tag.substring(tag.indexOf('$') + 1);
                // Only the first path segment is checked here; a missing deeper segment makes
                // readPath return null, which shows as an empty string.
                if (srcBill.getDataEntityType().getProperties().get(path.split("\\.")[0]) != null) {
                    value = display(readPath(srcBill, path));
                }
            }
            // Unresolved tags are kept verbatim, and quoteReplacement stops a $ or backslash in a
            // value from being read as a group reference.
            matcher.appendReplacement(text, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(text);
        return text.toString();
    }

    /** 供应商的明细（只显示中标明细时只取中标行）表格 */
    private static String winDetail(DynamicObject srcBill, String supplierId, boolean onlyShowWinDetail) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject detail : details(srcBill)) {
            boolean hasSupplier = detail.getDataEntityType().getProperties().get("supplier") != null;
            boolean hasWin = detail.getDataEntityType().getProperties().get("iswin") != null;
            // A detail entry without a supplier field puts every row under every supplier, and one
            // without iswin makes the win-only option filter nothing.
            if ((!hasSupplier || supplierId.equals(detail.getString("supplier")))
                    && (!onlyShowWinDetail || !hasWin || detail.getBoolean("iswin"))) {
                rows.add(detail);
            }
        }
        // No matching rows replace the tag with an empty string, unlike an unknown tag, which is
        // kept.
        if (rows.isEmpty()) {
            return "";
        }
        List<DynamicProperty> columns = new ArrayList<>();
        // Columns come from the first row's type without id, seq and supplier; all rows share that
        // entry type.
        for (IDataEntityProperty p : rows.get(0).getDataEntityType().getProperties()) {
            if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && !"supplier".equals(p.getName())) {
                columns.add((DynamicProperty) p);
            }
        }
        StringBuilder table = new StringBuilder("<table><tr>");
        columns.forEach(c -> table.append("<th>").append(c.getDisplayNameText()).append("</th>"));
        table.append("</tr>");
        for (DynamicObject row : rows) {
            table.append("<tr>");
            columns.forEach(c -> table.append("<td>").append(display(row.get(c.getName()))).append("</td>"));
            table.append("</tr>");
        }
        return table.append("</table>").toString();
    }

    private static String display(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            // Basedata shows its name when it has a name field, otherwise its primary key.
            return obj.getDataEntityType().getProperties().get("name") != null ? obj.getString("name")
                    : String.valueOf(obj.getPkValue());
        }
        if (value instanceof Date) {
            return DateUtil.date2str((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof BigDecimal) {
            // 12.500 shows as 12.5, and 100.00 as 100 rather than 1E+2.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
