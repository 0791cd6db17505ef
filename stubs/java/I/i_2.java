/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package I;

import java.util.concurrent.Executor;

/** The executor that camera callbacks run on. */
public interface i_2 extends Executor {
}
