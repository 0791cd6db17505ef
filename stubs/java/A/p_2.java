/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package A;

/** A camera operation cancelled. */
public final class p_2 extends Exception {
    public p_2(String message) {
        super(message);
    }
}
