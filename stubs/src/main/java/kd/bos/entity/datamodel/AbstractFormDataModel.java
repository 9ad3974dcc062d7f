// Stand-in for the form platform's form data model base class: a plain in-memory version, not the platform itself.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
}
