// Stand-in for the form platform's attachment panel; its files are kept by the view: a plain in-memory version, not the platform itself.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<Map<String, Object>> attachments;
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public AttachmentPanel(String key, IFormView view, List<Map<String, Object>> attachments) {
        super(key, view);
        this.attachments = attachments;
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    /** The files in the panel, each a map with name, url and size. */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    /** Shows these files in the panel instead of the ones it held. */
    public void bindData(List<Map<String, Object>> files) {
        attachments.clear();
        attachments.addAll(files);
        ((standin.View) getView()).log("attachments: " + getKey() + " = " + files);
    }
}
