/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

import futures.ErrorCompleter;

/** A camera control's activity: whether it is active, whether an update waits, and the pending completer. */
public final class ActiveControl {
    public boolean active;
    public boolean updatePending;
    public CameraControl control;
    public CameraExecutor executor;
    public ErrorCompleter completer;
}
