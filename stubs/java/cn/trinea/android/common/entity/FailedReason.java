// Replacement for the image-cache library's failure entity (not served by any registry): carries
// why an image could not be got.
package cn.trinea.android.common.entity;

public class FailedReason {

    private final Throwable cause;

    public FailedReason(Throwable cause) {
        this.cause = cause;
    }

    public Throwable getCause() {
        return cause;
    }

    @Override
    public String toString() {
        return "FailedReason: " + cause;
    }
}
