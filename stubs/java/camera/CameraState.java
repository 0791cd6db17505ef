/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

/** The camera states that the app's code reads. */
public enum CameraState {
    PENDING_OPEN,
    OPENING_WITH_ERROR
}
