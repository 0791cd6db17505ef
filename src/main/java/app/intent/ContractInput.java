/*
 * Pairs an ActivityResultContract with an ActivityResultCallback; the callback is kept in the
 * field named input.
 */
package app.intent;

import support.ActivityResultCallback;

public final class ContractInput {
    public final ActivityResultContract contract;
    public final ActivityResultCallback input;

    public ContractInput(ActivityResultContract activityResultContract, ActivityResultCallback activityResultCallback) {
        this.contract = activityResultContract;
        this.input = activityResultCallback;
    }
}
