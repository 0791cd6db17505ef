/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

/** A camera; the caller supplies how it opens its device. */
public abstract class CameraImpl {
    public boolean activeResuming;
    public CameraState state;

    public abstract void tryOpen(boolean fromScheduledReopen);
}
