/*
 * Connects an integrity request's success to a Kotlin function, which receives the response object
 * unchanged.
 */
package shared;

import kotlin.jvm.functions.Function1;

/** Success listener of an integrity request: hands the response to the function. */
public final class CommitCallback implements IntegrityManagerBuilder.SuccessListener {
    public final int kind;
    public final Function1 function;

    public CommitCallback(int kind, Function1 function) {
        this.kind = kind;
        this.function = function;
    }

    @Override
    public final void onSuccess(Object response) {
        // The function's return value is discarded; only the call matters.
        function.invoke(response);
    }
}
