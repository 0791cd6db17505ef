/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

/** A camera operation cancelled. */
public final class OperationCanceledException extends Exception {
    public OperationCanceledException(String message) {
        super(message);
    }
}
