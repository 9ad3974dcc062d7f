// Stand-in for the form platform's attachment upload listener: a plain in-memory version, not the platform itself.
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }

    default void afterRemove(UploadEvent evt) {
    }
}
