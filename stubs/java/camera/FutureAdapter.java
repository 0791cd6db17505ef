/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package camera;

import java.util.concurrent.CompletableFuture;

public final class FutureAdapter {
    /** The future that the resolver completes; with no camera behind it, it stays pending. */
    public static Object getFuture(Object resolver) {
        // Never calls the resolver, unlike CallbackToFutureAdapter.
        return new CompletableFuture<>();
    }
}
