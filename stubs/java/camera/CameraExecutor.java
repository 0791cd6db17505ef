/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

import java.util.concurrent.Executor;

/** The executor that camera callbacks run on. */
public interface CameraExecutor extends Executor {
}
