// Stand-in for the form platform's entity property interface: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();

    LocaleString getDisplayName();

    /** The index of the property among its entity type's properties. */
    int getOrdinal();
}
