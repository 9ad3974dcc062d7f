// Stand-in for the form platform's entity property interface: a plain in-memory version, not the platform itself.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    IDataEntityType getParent();
}
