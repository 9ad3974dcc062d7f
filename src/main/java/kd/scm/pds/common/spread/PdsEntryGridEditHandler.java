/*
 * Recomputes formula columns and total rows of the entry-mode report grid, and collects edited
 * cells for saving. process reacts to one field change: it finds the changed row, recomputes that
 * row with evaluateRow, then recomputes every total row with evaluateAggRows. The render step
 * builds an instance bound to a model, view and builder. On that instance evaluateAllFormulas runs
 * the same two static methods over all data rows, and collectChanges compares grid values with the
 * originals stored at load. Formula is a small recursive-descent parser that evaluates one
 * expression against a variable lookup.
 */
package kd.scm.pds.common.spread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.scm.pds.common.extplugin.ExtPluginContext;
import kd.scm.pds.common.extplugin.IExtPluginHandler;

/**
 * 分录模式报表的单元格编辑（扩展标识 entrygrid_edit 的默认处理器）：改了单元格后重算该行的公式与合计行；
 * 保存时比较报表分录与载入时的原值，得出改过的单元格
 */
public class PdsEntryGridEditHandler implements IExtPluginHandler {

    private static final long serialVersionUID = 1L;

    /**
     * Set only by the four-argument constructor. The factory-made instance leaves them null and
     * serves only process, which reads its builder and model from the context.
     */
    private transient PdsSpreadFullConfig config;
    private transient IDataModel model;
    private transient IFormView view;
    private transient PdsEntryGridBuilder builder;

    /** 由扩展插件工厂创建，处理单元格编辑 */
    public PdsEntryGridEditHandler() {
    }

    public PdsEntryGridEditHandler(PdsSpreadFullConfig config, IDataModel model, IFormView view, PdsEntryGridBuilder builder) {
        this.config = config;
        this.model = model;
        this.view = view;
        this.builder = builder;
    }

    /**
     * 单元格改后重算：上下文中有字段变化时处理，其它调用（如按钮编辑）不处理
     */
    @Override
    public void process(ExtPluginContext ctx) {
        PropertyChangedArgs args = PdsSpreadHelper.getPropertyChangedArgs(ctx);
        PdsEntryGridBuilder gridBuilder = PdsSpreadHelper.getEntryGridBuilder(ctx);
        // Calls with no change args or no builder in the context are ignored, and so are changes
        // to fields that are not grid columns.
        if (args == null || gridBuilder == null || gridBuilder.getColumn(args.getProperty().getName()) == null) {
            return;
        }
        IDataModel dataModel = ctx.getView().getModel();
        // Only the first entry of the change set decides the row.
        int row = args.getChangeSet()[0].getRowIndex();
        int[] aggRows = PdsEntryGridDataLoader.readAggRows(ctx.getView());
        // An edit on a total row triggers no recompute at all.
        for (int aggRow : aggRows) {
            if (aggRow == row) {
                return;
            }
        }
        evaluateRow(dataModel, gridBuilder, row);
        // The data row count is the entry row count less the total rows. The sum range therefore
        // leaves the total rows out only if they sit after the data rows.
        int rowCount = dataModel.getEntryRowCount(PdsEntryGridBuilder.ENTRY_KEY) - aggRows.length;
        evaluateAggRows(dataModel, gridBuilder, rowCount, aggRows);
    }

    /** 批量写入开始：写值不触发字段变化事件 */
    public void beginBatchInit() {
        model.beginInit();
    }

    public void endBatchInit() {
        model.endInit();
    }

    /**
     * 重算全部数据行的公式与合计行
     *
     * @param rowCount 数据行数
     * @param aggRowIndices 合计行行号
     */
    public void evaluateAllFormulas(int rowCount, int[] aggRowIndices) {
        // Rows are evaluated before the totals so the sums see the new formula values.
        for (int row = 0; row < rowCount; row++) {
            evaluateRow(model, builder, row);
        }
        evaluateAggRows(model, builder, rowCount, aggRowIndices);
    }

    /**
     * 报表分录与载入时原值不同的可回写单元格；数据源行按网格单元格映射（没有列维度时网格行即数据源行）
     */
    public List<PdsSpreadCellChange> collectChanges() {
        List<PdsSpreadCellChange> changes = new ArrayList<>();
        List<Map<String, String>> originals = PdsEntryGridDataLoader.readOriginals(view);
        // matrix maps a grid cell (grid row × dim column) to a source row index; it may be null.
        int[] matrix = builder.getMatrixToSourceIndexArray();
        List<String> dimKeys = builder.getColDimValues() == null ? new ArrayList<>() : new ArrayList<>(builder.getColDimValues().keySet());
        for (int row = 0; row < originals.size(); row++) {
            for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
                // && binds tighter than ||. A column is skipped when it is not written back, or
                // when it is a basedata column other than its id column.
                if (!column.isWriteBack() || column.getMapping().isBasedata() && !column.isIdColumn()) {
                    continue;
                }
                String original = originals.get(row).get(column.getKey());
                Object current = model.getValue(column.getKey(), row);
                // A missing original means no value was recorded at load, so the cell is never
                // reported. Values are compared as strings via isValueChanged.
                if (original == null || !PdsSpreadHelper.isValueChanged(original, PdsSpreadHelper.strVal(current))) {
                    continue;
                }
                // ci is the column's position among the dim keys, or -1 for a column without a
                // dim. Example: with 3 dims, grid row 2 and ci 1 read matrix[2*3+1] = matrix[7]. A
                // negative source means no source row, and that change is dropped.
                int ci = dimKeys.indexOf(column.getDimKey());
                int source = ci < 0 || matrix == null ? row : matrix[row * dimKeys.size() + ci];
                if (source >= 0) {
                    changes.add(new PdsSpreadCellChange(row, column.getKey(), source, column.getMapping().getFieldKey(), original, current));
                }
            }
        }
        return changes;
    }

    /**
     * 重算一行的公式列：变量为同一行的字段别名，有列维度时取同一列维度的列
     */
    static void evaluateRow(IDataModel model, PdsEntryGridBuilder builder, int row) {
        for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
            // Id columns and columns without a formula are skipped.
            if (!column.getMapping().hasFormula() || column.isIdColumn()) {
                continue;
            }
            // For dim D1, the name price first tries column price_D1 and then plain price. Unknown
            // names give null, which Formula reads as 0.
            BigDecimal value = new Formula(column.getMapping().getFormula(), name -> {
                String key = column.getDimKey() == null ? name : name + "_" + column.getDimKey();
                PdsEntryGridBuilder.GridColumn variable = builder.getColumn(key) != null ? builder.getColumn(key) : builder.getColumn(name);
                return variable == null ? null : model.getValue(variable.getKey(), row);
            }).evaluate();
            // A null result (division by zero) leaves the cell as it is, and an unchanged value is
            // not written again. The result is compared as a plain string, so 10, which
            // stripTrailingZeros turns into 1E+1, is compared as "10".
            if (value != null && PdsSpreadHelper.isValueChanged(PdsSpreadHelper.strVal(model.getValue(column.getKey(), row)),
                    value.toPlainString())) {
                model.setValue(column.getKey(), value, row);
            }
        }
    }

    /**
     * 合计行：各数值列为数据行之和
     */
    static void evaluateAggRows(IDataModel model, PdsEntryGridBuilder builder, int rowCount, int[] aggRowIndices) {
        if (aggRowIndices == null || aggRowIndices.length == 0) {
            return;
        }
        for (PdsEntryGridBuilder.GridColumn column : builder.getColumns().values()) {
            // Row-dim columns and non-numeric columns get no sum.
            if (column.isRowDim() || !column.isNumeric()) {
                continue;
            }
            BigDecimal sum = BigDecimal.ZERO;
            for (int row = 0; row < rowCount; row++) {
                Object value = model.getValue(column.getKey(), row);
                // Null or empty cells count as 0. Any other text must parse as a BigDecimal, or a
                // NumberFormatException propagates. The same sum is written to every total row.
                sum = value == null || value.toString().isEmpty() ? sum : sum.add(new BigDecimal(value.toString()));
            }
            for (int aggRow : aggRowIndices) {
                model.setValue(column.getKey(), sum, aggRow);
            }
        }
    }

    /**
     * 四则运算公式：数字、变量、+ - * / 与括号；变量没有值时按 0，除数为 0 时无结果
     */
    static final class Formula {

        /** 变量取值 */
        interface Variables {
            Object valueOf(String name);
        }

        private final String text;
        private final Variables variables;
        /**
         * Read position in text; it is reset to 0 at each evaluate, so one instance can be
         * evaluated again.
         */
        private int pos;

        Formula(String text, Variables variables) {
            this.text = text;
            this.variables = variables;
        }

        /** 结果，除数为 0 时为 null */
        BigDecimal evaluate() {
            // Only ArithmeticException (division by zero) becomes null. Syntax errors and
            // unparsable numbers such as "1.2.3" still throw IllegalArgumentException or
            // NumberFormatException.
            try {
                pos = 0;
                BigDecimal value = sum();
                skipSpaces();
                // Text left after a full expression is an error. For example, "2 3" stops after 2
                // and then fails on 3.
                if (pos < text.length()) {
                    throw new IllegalArgumentException("formula " + text + ": unexpected " + text.charAt(pos));
                }
                // Trailing zeros are removed. For example, 10/4 divides to 2.5000000000 and
                // returns 2.5.
                return value.stripTrailingZeros();
            } catch (ArithmeticException e) {
                return null;
            }
        }

        /**
         * Grammar: sum = product {(+|-) product} and product = factor {(*|/) factor}. So * and /
         * bind tighter, and both levels are left-associative. With a=1 and b=3, "a + b * 2" gives
         * 7, and "8 - 2 - 1" gives 5.
         */
        private BigDecimal sum() {
            BigDecimal value = product();
            for (char op = peek(); op == '+' || op == '-'; op = peek()) {
                pos++;
                value = op == '+' ? value.add(product()) : value.subtract(product());
            }
            return value;
        }

        private BigDecimal product() {
            BigDecimal value = factor();
            for (char op = peek(); op == '*' || op == '/'; op = peek()) {
                pos++;
                // Division keeps 10 decimal places rounded half up, so 1/3 gives 0.3333333333. A
                // zero divisor throws ArithmeticException.
                value = op == '*' ? value.multiply(factor()) : value.divide(factor(), 10, RoundingMode.HALF_UP);
            }
            return value;
        }

        private BigDecimal factor() {
            char c = peek();
            // Unary minus recurses: "--2" is 2, and "-a*b" negates only a before the multiply.
            if (c == '-') {
                pos++;
                return factor().negate();
            }
            if (c == '(') {
                pos++;
                BigDecimal value = sum();
                if (peek() != ')') {
                    throw new IllegalArgumentException("formula " + text + ": ) expected");
                }
                pos++;
                return value;
            }
            int start = pos;
            // Digits and dots are read greedily. An identifier may hold digits after its first
            // letter, but a leading digit is always read as a number, so "2abc" reads 2 and then
            // fails.
            if (Character.isDigit(c) || c == '.') {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                    pos++;
                }
                return new BigDecimal(text.substring(start, pos));
            }
            // Identifiers are letters, digits and underscores. Any other character here, or the
            // end of text, gives "value expected".
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
                pos++;
            }
            if (start == pos) {
                throw new IllegalArgumentException("formula " + text + ": value expected at " + pos);
            }
            Object value = variables.valueOf(text.substring(start, pos));
            // Null or blank variable values count as 0; other values are parsed from their trimmed
            // string.
            String number = value == null ? "" : value.toString().trim();
            return number.isEmpty() ? BigDecimal.ZERO : new BigDecimal(number);
        }

        private char peek() {
            skipSpaces();
            // '\0' marks the end of text. It matches no operator, so the operator loops stop
            // there.
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
