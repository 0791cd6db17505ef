/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

import java.util.ArrayList;
import java.util.List;

/** A chain over a future, keeping the callbacks added to it. */
public final class FutureChain {
    public final Object future;
    public final List<Object> callbacks = new ArrayList<>();

    private FutureChain(Object future) {
        this.future = future;
    }

    public static FutureChain from(Object future) {
        return new FutureChain(future);
    }

    /**
     * Stored, never run; CameraX's FutureChain runs it on executor.
     */
    public void addCallback(Object callback, CameraExecutor executor) {
        callbacks.add(callback);
    }
}
