/*
 * Fills each target attachment panel on a form with file entries taken from data sources that
 * match the bill. For each enabled attachment source it reads the attach_json rows, queries
 * matching rows through querySourceRows with the same key, match and condition filters used for
 * entry data, and collects the file path stored in the configured field. A source whose target
 * control is not on the view is skipped.
 */
package kd.scm.pds.common.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.AttachmentPanel;

/**
 * 移动表单附件：按附件数据源（附件取值：数据源分录、附件字段）取与主单据匹配的附件，显示到目标附件面板
 */
public class PdsMobAttachLoader {

    private PdsMobAttachLoader() {
    }

    /**
     * @param view 表单界面
     * @param formId 表单（配置的主单据）
     * @param billObj 主单据数据
     */
    public static void load(IFormView view, String formId, DynamicObject billObj) {
        for (DynamicObject source : PdsDataSourceExecutor.getAttachSources(formId)) {
            AttachmentPanel panel = view.getControl(source.getString("targetkey"));
            if (panel == null) {
                continue;
            }
            // One list per panel; it is bound even when no file is found.
            List<Map<String, Object>> files = new ArrayList<>();
            for (Map<String, Object> attach : PdsDataSourceExecutor.jsonRows(source.getString("attach_json"))) {
                String attField = PdsDataSourceExecutor.str(attach.get("srcattfield"));
                if (StringUtils.isBlank(attField)) {
                    continue;
                }
                // A blank srcentrykey reads the field from the source bills themselves.
                String entryKey = PdsDataSourceExecutor.str(attach.get("srcentrykey"));
                for (DynamicObject row : PdsDataSourceExecutor.querySourceRows(source, billObj, entryKey)) {
                    String file = row.getString(attField);
                    if (!StringUtils.isBlank(file)) {
                        Map<String, Object> attachment = new LinkedHashMap<>();
                        // The name is the text after the last '/'; without a '/' the whole path is
                        // used, so "a/b/c.pdf" gives "c.pdf" and "c.pdf" stays "c.pdf".
                        attachment.put("name", file.substring(file.lastIndexOf('/') + 1));
                        attachment.put("url", file);
                        files.add(attachment);
                    }
                }
            }
            panel.bindData(files);
        }
    }
}
