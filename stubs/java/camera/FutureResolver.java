/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

/** The resolver of a camera future, with the object it acts on. */
public final class FutureResolver {
    public final int kind;
    public final Object target;

    public FutureResolver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
