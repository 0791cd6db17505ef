/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package futures;

/** The completer of a pending camera future; the caller supplies it. */
public interface ErrorCompleter {
    void setException(Throwable error);
}
