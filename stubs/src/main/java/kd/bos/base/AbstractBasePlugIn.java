// Stand-in for the form platform's base-data plug-in base class: a plain in-memory version, not the platform itself.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
