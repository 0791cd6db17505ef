/* Stand-in for a piece of CameraX merged into the app's classes (see README): only what they use. */
package M1;

import java.util.concurrent.CompletableFuture;

public final class O4 {
    /** The future that the resolver completes; with no camera behind it, it stays pending. */
    public static Object a(Object resolver) {
        return new CompletableFuture<>();
    }
}
