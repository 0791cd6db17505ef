/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package N3;

/** The completer of a pending operation; the caller supplies it. */
public interface c_2 {
    void e(Object value);
}
