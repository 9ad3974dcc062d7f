/*
 * Copies one row's attachment value to every other row of an entry grid, choosing the source row
 * from the grid selection.
 */
package kd.scm.pds.common.attach;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

/**
 * 附件工具
 */
public class AttachmentUtils {

    private AttachmentUtils() {
    }

    /**
     * 批量填充附件：分录各行的附件字段取第一个选中行（没有选中时为当前行）的附件
     *
     * @param view 界面
     * @param entryKey 分录
     * @param attachField 附件字段
     */
    public static void batchFillAttach(IFormView view, String entryKey, String attachField) {
        IDataModel model = view.getModel();
        int[] selectRows = ((EntryGrid) view.getControl(entryKey)).getSelectRows();
        // The first selected row wins; with nothing selected, the current row is the source. For
        // example, if rows 2 and 5 are selected, row 2's attachment is copied.
        int from = selectRows.length > 0 ? selectRows[0] : model.getEntryCurrentRowIndex(entryKey);
        // A negative or out-of-range source index returns without changing anything.
        if (from < 0 || from >= model.getEntryRowCount(entryKey)) {
            return;
        }
        Object attachment = model.getValue(attachField, from);
        for (int row = 0; row < model.getEntryRowCount(entryKey); row++) {
            // The source row is skipped, so its own value is not written again.
            if (row != from) {
                model.setValue(attachField, attachment, row);
            }
        }
    }
}
