/*
 * Recomputes amount and tax amount for every row of the entry named by the context's entity id.
 * The field prefix is derived from that id, so the same handler serves both the entry and its
 * subentry.
 */
package kd.scm.pds.common.costdetail;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import kd.bos.entity.datamodel.IDataModel;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 成本明细分录金额计算：上下文的实体标识为分录标识（entryentity 或 subentryentity），
 * 分录每行 金额 = 数量 × 系数 × 单价，含税金额 = 数量 × 系数 × 含税单价。
 * 子分录的字段带前缀 sub（subqty、subratio、subprice、subtaxprice、subamount、subtaxamount）。
 */
public class PdsCostDetailCalcEntryAmount implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /** 金额精度 */
    private static final int AMOUNT_SCALE = 2;

    @Override
    public void process(ExtPluginContext ctx) {
        String entryKey = ctx.getEntityId();
        // removeEnd strips a trailing "entryentity": "entryentity" gives an empty prefix and
        // "subentryentity" gives "sub". An id that does not end that way is kept whole as the
        // prefix.
        String prefix = StringUtils.removeEnd(entryKey, "entryentity");
        IDataModel model = ctx.getView().getModel();
        for (int row = 0; row < model.getEntryRowCount(entryKey); row++) {
            // A missing quantity or ratio counts as zero, which makes both amounts of the row
            // 0.00.
            BigDecimal base = decimal(model.getValue(prefix + "qty", row)).multiply(decimal(model.getValue(prefix + "ratio", row)));
            model.setValue(prefix + "amount", amount(base, model.getValue(prefix + "price", row)), row);
            model.setValue(prefix + "taxamount", amount(base, model.getValue(prefix + "taxprice", row)), row);
        }
    }

    private static BigDecimal amount(BigDecimal base, Object price) {
        // Rounded half up to two places: qty 3 × ratio 1.5 × price 2.345 = 10.5525, which becomes
        // 10.55.
        return base.multiply(decimal(price)).setScale(AMOUNT_SCALE, RoundingMode.HALF_UP);
    }

    private static BigDecimal decimal(Object value) {
        // Values that are not BigDecimal go through their string form, so Integer 3 becomes 3; a
        // non-numeric string throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
