// Stand-in for the form platform's metadata service: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;
import standin.Metadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.getEntityType(entityName);
    }

    /** The layout of a form: its field, entry and attachment-panel controls. */
    public static FormMetadata getFormMetadata(String formNumber) {
        return Metadata.getFormMetadata(formNumber);
    }
}
