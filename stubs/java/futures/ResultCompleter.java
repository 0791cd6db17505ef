/* Stand-in for a piece of the method-call helper library merged into the app's classes (see README). */
package futures;

import java.util.concurrent.CompletableFuture;

/** Completes the future of a delegated call. */
public final class ResultCompleter extends CompletableFuture<Object> {
    public void fail(RuntimeException e) {
        completeExceptionally(e);
    }
}
