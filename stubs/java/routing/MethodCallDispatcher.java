/* Stand-in for a piece of the method-call helper library merged into the app's classes (see README). */
package routing;

import dispatch.MethodCallRequest;

import java.util.Map;
import java.util.function.BiFunction;

public final class MethodCallDispatcher {
    public final BiFunction<MethodCallRequest, Map, Object> delegate;

    public MethodCallDispatcher(BiFunction<MethodCallRequest, Map, Object> delegate) {
        this.delegate = delegate;
    }
}
