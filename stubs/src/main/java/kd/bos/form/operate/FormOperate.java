// Stand-in for the form platform's form operation: a plain in-memory version, not the platform itself.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {

    public FormOperate(String operateKey, String type) {
        super(operateKey, type);
    }
}
