/*
 * Runs one native call that takes the config string, chosen by kind, and posts the reply task to
 * the UI thread through the activity. Kind 0 resolves the config with ConfigUtils before
 * bootstrapping policy, kind 1 starts the tunnel with the config exactly as given, and kind 2
 * queries category rules. Crashes in kinds 0 and 1 become native crash text via ErrorReportTask,
 * while kind 2 answers with an empty rules object.
 */
package app.tunnel.task;

import android.util.Log;

import app.update.ResultSender;

import com.cyrevel.tunnel.CyrevelVpnService;
import com.cyrevel.tunnel.MainActivity;

import config.ConfigUtils;

import mobile.Mobile;

/**
 * Go-bridge calls that take a string argument; the result is delivered to
 * the callback on the UI thread.
 */
public final class PolicyTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final String config;
    public final ResultSender callback;

    public PolicyTask(MainActivity activity, String config, ResultSender callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ResultSender callback = this.callback;
        MainActivity activity = this.activity;
        String config = this.config;
        switch (this.kind) {
            case 0: {
                try {
                    String publishConfig = ConfigUtils.resolve(activity, config);
                    String err = Mobile.bootstrapPolicy(publishConfig);
                    // An empty string from bootstrapPolicy counts as success, but the same string
                    // is sent back either way, so the caller must check whether it is empty. A
                    // null return throws here and is reported as a crash.
                    if (err.length() == 0) {
                        Log.i(activity.logTag, "publishPolicyConfig: bootstrap ok");
                    } else {
                        Log.w(activity.logTag, "publishPolicyConfig: " + err);
                    }
                    activity.runOnUiThread(new ResultReportTask(callback, err, 9));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "publishPolicyConfig crashed", e);
                    activity.runOnUiThread(new ErrorReportTask(callback, e, 6));
                    return;
                }
            }

            case 1: {
                try {
                    Log.i(activity.logTag, "startTunnel: calling Go");
                    // The config is passed unresolved here, unlike in the bootstrap branch.
                    String err = Mobile.startTunnel(config);
                    Log.i(activity.logTag, "startTunnel: result='" + err + "'");
                    activity.runOnUiThread(new ResultReportTask(callback, err, 11));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "startTunnel crashed", e);
                    activity.runOnUiThread(new ErrorReportTask(callback, e, 7));
                    return;
                }
            }

            default: {
                try {
                    String result = Mobile.getPolicyCategoryRules(config);
                    activity.runOnUiThread(new ResultReportTask(callback, result, 12));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "getPolicyCategoryRules crashed", e);
                    // On failure the config string itself is handed on; ResultReportTask kind 13
                    // places it in the code field of a JSON reply with zero total and no rules.
                    activity.runOnUiThread(new ResultReportTask(callback, config, 13));
                    return;
                }
            }
        }
    }

    /**
     * Fixes kind 2, which runs the default branch, the category-rules query.
     */
    public PolicyTask(String config, MainActivity activity, ResultSender callback) {
        this.kind = 2;
        this.config = config;
        this.activity = activity;
        this.callback = callback;
    }
}
