// Stand-in for the form platform's operation: a plain in-memory version, not the platform itself.
package kd.bos.form.operate;

public abstract class AbstractOperate {

    private final String operateKey;
    private final String type;

    protected AbstractOperate(String operateKey, String type) {
        this.operateKey = operateKey;
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation type of the metadata file (save, submit, audit, delete, close, refresh, new, donothing). */
    public String getType() {
        return type;
    }
}
