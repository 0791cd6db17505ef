/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package t;

/** Holds the capture callback that a capture sequence reports to. */
public final class i_2 {
    public final Object b;

    public i_2(Object b) {
        this.b = b;
    }
}
