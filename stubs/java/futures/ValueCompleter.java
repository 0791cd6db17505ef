/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package futures;

/** The completer of a pending operation; the caller supplies it. */
public interface ValueCompleter {
    void set(Object value);
}
