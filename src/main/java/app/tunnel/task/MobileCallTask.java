/*
 * Runs one native or activity query chosen by kind, then hands the outcome back through a Runnable
 * posted with runOnUiThread, so the ResultSender is called from there. Successful strings go
 * through ResultReportTask and the boolean from isRunning goes through StateUpdateTask. Failures
 * go through either ResultRunnable or ErrorReportTask, depending on the call. Every branch catches
 * Exception and returns without rethrowing, so a failing native call posts a reply task instead of
 * ending the thread. Each branch also logs the failure under the activity's tag, except the
 * subscription refresh.
 */
package app.tunnel.task;

import android.util.Log;

import app.update.ResultRunnable;
import app.update.ResultSender;

import com.cyrevel.tunnel.MainActivity;

import mobile.Mobile;

/**
 * Blocking Go-bridge calls; each result or failure is delivered to the
 * callback on the UI thread.
 */
public final class MobileCallTask implements Runnable {
    /**
     * Kinds 0 to 8 each select one call below; 9 or any other value falls to the default branch,
     * which stops the tunnel.
     */
    public final int kind;
    public final MainActivity activity;
    public final ResultSender callback;

    public MobileCallTask(MainActivity activity, ResultSender callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        ResultSender callback = this.callback;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0: {
                try {
                    Mobile.stopStandalonePolicy();
                    // The success reply here carries no value from the call; ResultRunnable kind 1
                    // decides what is sent.
                    activity.runOnUiThread(new ResultRunnable(callback, 1));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "stopStandalonePolicy crashed", e);
                    // ErrorReportTask kind 0 sends the plain native crash text with the exception
                    // message.
                    activity.runOnUiThread(new ErrorReportTask(callback, e, 0));
                    return;
                }
            }

            case 1: {
                try {
                    boolean running = Mobile.isRunning();
                    // StateUpdateTask kind 1 passes the boolean straight to sendResult.
                    activity.runOnUiThread(new StateUpdateTask(callback, running, 1));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "isRunning crashed", e);
                    // A failed isRunning check is answered by ResultRunnable kind 6 rather than an
                    // error message, so the exception text never reaches the callback.
                    activity.runOnUiThread(new ResultRunnable(callback, 6));
                    return;
                }
            }

            case 2: {
                try {
                    String status = Mobile.getStats();
                    activity.runOnUiThread(new ResultReportTask(callback, status, 8));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "getStats crashed", e);
                    activity.runOnUiThread(new ResultRunnable(callback, 5));
                    return;
                }
            }

            case 3: {
                try {
                    String status = Mobile.getListenAddr();
                    activity.runOnUiThread(new ResultReportTask(callback, status, 14));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "getListenAddr crashed", e);
                    activity.runOnUiThread(new ResultRunnable(callback, 8));
                    return;
                }
            }

            case 4: {
                try {
                    String status = Mobile.getConnectionState();
                    activity.runOnUiThread(new ResultReportTask(callback, status, 10));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "getConnectionState crashed", e);
                    activity.runOnUiThread(new ResultRunnable(callback, 7));
                    return;
                }
            }

            case 5: {
                try {
                    String raw = Mobile.refreshSubscription();
                    activity.runOnUiThread(new ResultReportTask(callback, raw, 0));
                    return;
                } catch (Exception e) {
                    // This branch neither logs nor uses ResultRunnable; ErrorReportTask kind 1
                    // answers with a JSON object holding updated 0 and the quoted crash text.
                    activity.runOnUiThread(new ErrorReportTask(callback, e, 1));
                    return;
                }
            }

            case 6: {
                try {
                    String status = Mobile.getPolicyStatus();
                    activity.runOnUiThread(new ResultReportTask(callback, status, 2));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "getPolicyStatus crashed", e);
                    activity.runOnUiThread(new ResultRunnable(callback, 2));
                    return;
                }
            }

            case 7: {
                try {
                    String raw = Mobile.refreshPolicy();
                    activity.runOnUiThread(new ResultReportTask(callback, raw, 1));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "refreshPolicy crashed", e);
                    // ErrorReportTask kind 2 sends the plain native crash text.
                    activity.runOnUiThread(new ErrorReportTask(callback, e, 2));
                    return;
                }
            }

            case 8: {
                try {
                    // Unlike the other branches, this calls a method on the activity itself, still
                    // on the thread running this task; the log text names getInstalledApps.
                    String status = activity.listInstalledApps();
                    activity.runOnUiThread(new ResultReportTask(callback, status, 5));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "getInstalledApps crashed", e);
                    activity.runOnUiThread(new ResultRunnable(callback, 3));
                    return;
                }
            }

            default: {
                try {
                    // The raw string from stopTunnel is forwarded unchanged via ResultReportTask
                    // kind 4, and a crash goes through ErrorReportTask kind 4.
                    String raw = Mobile.stopTunnel();
                    activity.runOnUiThread(new ResultReportTask(callback, raw, 4));
                    return;
                } catch (Exception e) {
                    Log.e(activity.logTag, "stopTunnel crashed", e);
                    activity.runOnUiThread(new ErrorReportTask(callback, e, 4));
                    return;
                }
            }
        }
    }
}
