/*
 * Turns a failed integrity request into an empty answer for the caller, with the failure logged as
 * a warning.
 */
package shared;

import android.util.Log;

import app.update.ResultRunnable;
import app.update.ResultSender;

import com.cyrevel.tunnel.MainActivity;

/** Failure listener of an integrity request: the caller gets "" as for no attestation. */
public final class IntegrityFailureListener implements IntegrityManagerBuilder.FailureListener {
    public final MainActivity activity;
    public final int kind;
    public final ResultSender callback;

    public IntegrityFailureListener(MainActivity activity, int kind, ResultSender callback) {
        this.activity = activity;
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Exception e) {
        Log.w(activity.logTag, "play integrity request failed", e);
        // The answer is posted to the UI thread because the failure listener may be called on
        // another thread; kind 9 is what makes ResultRunnable send the empty answer.
        activity.runOnUiThread(new ResultRunnable(callback, 9));
    }
}
