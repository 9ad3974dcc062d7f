// Stand-in for the form platform's metadata service: a plain in-memory version, not the platform itself.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Metadata;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.getEntityType(entityName);
    }
}
