// Stand-in for the form platform's bill plug-in base class: a plain in-memory version, not the platform itself.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
