// Stand-in for the form platform's operation result: a plain in-memory version, not the platform itself.
package kd.bos.entity.operate.result;

public class OperationResult {

    private boolean success;
    private String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
