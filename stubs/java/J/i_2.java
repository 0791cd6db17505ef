/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package J;

import java.util.ArrayList;
import java.util.List;

/** A chain over a future, keeping the callbacks added to it. */
public final class i_2 {
    public final Object future;
    public final List<Object> callbacks = new ArrayList<>();

    private i_2(Object future) {
        this.future = future;
    }

    public static i_2 d(Object future) {
        return new i_2(future);
    }

    public void a(Object callback, I.i_2 executor) {
        callbacks.add(callback);
    }
}
