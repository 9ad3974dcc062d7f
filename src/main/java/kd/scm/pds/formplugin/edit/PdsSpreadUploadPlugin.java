/*
 * Lets a user upload attachments in a pop-up and sends the first attachment's URL back to the form
 * that opened it. registerListener routes toolbar clicks and the attachment panel's upload and
 * remove events to this plugin. New data, each upload and each removal all re-check the attachment
 * list, so OK is enabled only while at least one attachment exists. OK returns the first URL to
 * the parent and closes. Cancel closes without returning anything.
 */
package kd.scm.pds.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 上传弹窗：上传附件并回传附件 URL 给父页面
 */
public class PdsSpreadUploadPlugin extends AbstractFormPlugin
        implements UploadListener, ItemClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The null checks let the plugin run on a layout that lacks the toolbar or the panel; in
        // that case those events never reach this class.
        Toolbar toolbar = getView().getControl("toolbarap");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        AttachmentPanel panel = getView().getControl("attachmentpanelap");
        if (panel != null) {
            panel.addUploadListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Runs once the new data exists, so OK starts out disabled while the panel is still empty.
        updateOkButtonState();
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        updateOkButtonState();
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        updateOkButtonState();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        if ("btnok".equals(key)) {
            onConfirm();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    private void onConfirm() {
        AttachmentPanel panel = getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attachments = panel.getAttachmentData();
        // With no attachments nothing is returned and the pop-up stays open; updateOkButtonState
        // keeps OK disabled in that state anyway.
        if (attachments.isEmpty()) {
            return;
        }
        // Only the first entry's url is used; with three uploads, the second and third are
        // ignored.
        String url = (String) attachments.get(0).get("url");
        // 返回附件 URL 给父页面
        getView().returnDataToParent(url);
        getView().close();
    }

    /**
     * 更新确定按钮状态：附件为空时禁用，有附件时启用
     */
    private void updateOkButtonState() {
        AttachmentPanel panel = getView().getControl("attachmentpanelap");
        List<Map<String, Object>> attachments = panel.getAttachmentData();
        getView().setEnable(!attachments.isEmpty(), "btnok");
    }
}
