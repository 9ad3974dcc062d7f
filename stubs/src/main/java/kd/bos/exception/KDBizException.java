// Stand-in for the form platform's business exception: a plain in-memory version, not the platform itself.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
