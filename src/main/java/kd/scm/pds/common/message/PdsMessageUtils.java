/*
 * Shared helpers for the letter form. They cover lookup of supplier rows by the supplier value
 * that the tree uses as node id, and the page-cache entry that remembers which supplier is
 * displayed. They also give the lower-case business type derived from each row's letter type. The
 * source bill reference is read from the bill or the form's custom parameters; getSrcBillType and
 * getSrcBillId also store their result in the context, which the facade methods then rely on.
 */
package kd.scm.pds.common.message;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pds.common.enums.PdsLettersTypeEnum;
import kd.scm.pds.common.util.PdsCommonUtils;

/**
 * 函件消息工具
 */
public class PdsMessageUtils {

    /** 供应商分录 */
    public static final String SUPPLIER_ENTRY = "supplierentry";

    /** 页面缓存：当前显示函件的供应商节点 */
    public static final String CURRENT_NODE = "pds_msg_currentnode";

    private PdsMessageUtils() {
    }

    /**
     * 刷新时清除缓存的当前页面节点，刷新后重新显示第一个供应商的函件
     */
    public static void resetCachedPageIds(PdsMessageContext ctx) {
        // With the key removed, getCurrentRow returns null and initPage falls back to the first
        // supplier.
        ctx.getView().getPageCache().remove(CURRENT_NODE);
    }

    /**
     * 把界面上编辑的函件内容保存到当前供应商行
     */
    public static void setNoticeContentSaveStatus(PdsMessageContext ctx) {
        // Must run before anything that regenerates or switches the displayed notice, since
        // showNotice and showDocContent overwrite content and notice.
        DynamicObject row = getCurrentRow(ctx);
        if (row != null) {
            row.set("notice", ctx.getBillObj().getString("content"));
        }
    }

    /**
     * 当前显示函件的供应商行，没有时为 null
     */
    public static DynamicObject getCurrentRow(PdsMessageContext ctx) {
        String nodeId = ctx.getView().getPageCache().get(CURRENT_NODE);
        return nodeId == null ? null : getSupplierRow(ctx.getBillObj(), nodeId);
    }

    /**
     * 供应商节点（供应商 id）对应的供应商行，没有时为 null
     */
    public static DynamicObject getSupplierRow(DynamicObject bill, String nodeId) {
        for (DynamicObject row : bill.getDynamicObjectCollection(SUPPLIER_ENTRY)) {
            // The first match wins, so a supplier that appears on several rows resolves to the
            // earliest row.
            if (nodeId.equals(row.getString("supplier"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * 单据的业务类型：供应商行的函件类型（名称小写），不重复
     */
    public static String[] getBizTypes(DynamicObject bill) {
        // LinkedHashSet keeps first-seen order, which sets the order of tabs and tree nodes.
        Set<String> bizTypes = new LinkedHashSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection(SUPPLIER_ENTRY)) {
            String bizType = getBizType(row);
            if (bizType != null) {
                bizTypes.add(bizType);
            }
        }
        return bizTypes.toArray(new String[0]);
    }

    /**
     * 供应商行的业务类型，函件类型未知时为 null
     */
    public static String getBizType(DynamicObject row) {
        PdsLettersTypeEnum type = PdsLettersTypeEnum.fromVal(row.getString("supletterstype"));
        // A value that maps to constant WIN yields "win"; unknown or blank values give null.
        return type == null ? null : type.name().toLowerCase(Locale.ROOT);
    }

    /**
     * 来源单据类型：单据上的 srcbilltype，新单取界面参数 srcbilltype
     */
    public static String getSrcBillType(PdsMessageContext ctx) {
        String srcBillType = ctx.getBillObj().getString("srcbilltype");
        if (StringUtils.isBlank(srcBillType)) {
            srcBillType = PdsCommonUtils.object2String(PdsCommonUtils.getCustomParamValue(ctx.getView(), "srcbilltype"), "");
        }
        // Stored in the context so loadSrcBill can use it.
        ctx.setSrcBillType(srcBillType);
        return srcBillType;
    }

    /**
     * 来源单据 id：单据上的 srcbillid，新单取界面参数 srcbillid
     */
    public static long getSrcBillId(PdsMessageContext ctx) {
        long srcBillId = ctx.getBillObj().getLong("srcbillid");
        if (srcBillId == 0L) {
            // If the result is still zero, loadSrcBill later returns null.
            srcBillId = PdsCommonUtils.object2Long(PdsCommonUtils.getCustomParamValue(ctx.getView(), "srcbillid"));
        }
        ctx.setSrcBillId(srcBillId);
        return srcBillId;
    }
}
