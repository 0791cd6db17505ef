/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

/** Holds the capture callback that captures report to. */
public final class CaptureCallbackHolder {
    public final Object callback;

    public CaptureCallbackHolder(Object callback) {
        this.callback = callback;
    }
}
