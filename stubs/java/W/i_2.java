/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package W;

/** The completer of a pending camera future; the caller supplies it. */
public interface i_2 {
    void b(Throwable error);
}
