/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

/** A camera control. */
public class CameraControl {
}
