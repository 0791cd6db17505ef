/*
 * Runs the core's connection test off the UI thread and reports the result back on it. The task
 * passes the server, transport, SNI, fingerprint and key to Mobile.testConnection. The returned
 * text, or the exception if the call throws, is wrapped in a report task and posted to the
 * activity's UI thread, where the sender answers. Either way the sender gets exactly one answer.
 */
package shared;

import android.util.Log;

import app.tunnel.task.ErrorReportTask;
import app.tunnel.task.ResultReportTask;
import app.update.ResultSender;

import com.cyrevel.tunnel.MainActivity;

import mobile.Mobile;

/** Measures a connection to a server through the core; the answer goes to the sender on the UI thread. */
public final class ConnectionTestTask implements Runnable {
    public final MainActivity activity;
    public final String server;
    public final String transport;
    public final String sni;
    public final String fingerprint;
    public final String psk;
    public final ResultSender callback;

    public ConnectionTestTask(MainActivity activity, String server, String transport, String sni,
            String fingerprint, String psk, ResultSender callback) {
        this.activity = activity;
        this.server = server;
        this.transport = transport;
        this.sni = sni;
        this.fingerprint = fingerprint;
        this.psk = psk;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            // This call can block until the test ends, so run must not be called on the UI thread.
            String result = Mobile.testConnection(server, transport, sni, fingerprint, psk);
            activity.runOnUiThread(new ResultReportTask(callback, result, 3));
        } catch (Exception e) {
            Log.e(activity.logTag, "testConnection crashed", e);
            activity.runOnUiThread(new ErrorReportTask(callback, e, 3));
        }
    }
}
