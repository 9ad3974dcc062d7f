// Stand-in for the form platform's entity type interface: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();
}
