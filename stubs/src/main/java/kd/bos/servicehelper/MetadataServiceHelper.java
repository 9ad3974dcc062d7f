// Stand-in for the form platform's metadata service: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.metadata.form.FormMetadata;
import standin.Metadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.getEntityType(entityName);
    }

    /** The operations of an entity's form: operation key to operation type. */
    public static Map<String, String> getEntityOperations(String entityName) {
        return new LinkedHashMap<>(Metadata.get(entityName).operations);
    }

    /** The layout of a form: its field, entry and attachment-panel controls. */
    public static FormMetadata getFormMetadata(String formNumber) {
        return Metadata.getFormMetadata(formNumber);
    }
}
