/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package O3;

/** A camera control's activity: b active, c work pending, d the control, e its executor, h a pending completer. */
public final class e {
    public boolean b;
    public boolean c;
    public Object d;
    public Object e;
    public Object h;
}
