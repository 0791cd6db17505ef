/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package t;

/** A camera; the caller supplies how it opens its device. */
public abstract class B_2 {
    public boolean w0;
    public x_2 T;

    public abstract void I(boolean fromScheduledReopen);
}
