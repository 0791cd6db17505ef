/*
 * Acts as a one-argument Kotlin function whose casts depend on kind. For kind 0, first is the
 * MainActivity, second is the ResultSender and the argument is an IntegrityTokenResponse. For any
 * other kind, first must be a ValueCompleter, and both second and the argument are ignored.
 */
package app.tunnel.task;

import android.util.Log;

import app.update.ResultRunnable;
import app.update.ResultSender;

import com.cyrevel.tunnel.MainActivity;

import common.JsonResultTask;

import futures.ValueCompleter;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

import shared.IntegrityTokenResponse;

/**
 * Single-argument callback: either sends a Play Integrity token payload to
 * the result callback, or completes a pending operation.
 */
public final class ScanResultCallback implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;

    public ScanResultCallback(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object argument) {
        // Every branch returns the unit value, failures included.
        Object first = this.first;
        Object second = this.second;
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) first;
                ResultSender sender = (ResultSender) second;
                IntegrityTokenResponse response = (IntegrityTokenResponse) argument;
                try {
                    // The token is wrapped as {"token":...,"provider":"google_play_integrity"} and
                    // sent by JsonResultTask kind 14 on the UI thread; a JSONException from put is
                    // caught below.
                    JSONObject json = new JSONObject();
                    json.put("token", response.token);
                    json.put("provider", "google_play_integrity");
                    activity.runOnUiThread(new JsonResultTask(sender, 14, json));
                    return Unit.INSTANCE;
                } catch (Exception e) {
                    Log.e(activity.logTag, "play integrity payload build failed", e);
                    // A failed build is logged and answered through ResultRunnable kind 10 instead
                    // of propagating.
                    activity.runOnUiThread(new ResultRunnable(sender, 10));
                    return Unit.INSTANCE;
                }
            }

            // Completes the pending value with null, whatever the argument was.
            default: {
                ((ValueCompleter) first).set(null);
                return Unit.INSTANCE;
            }
        }
    }
}
