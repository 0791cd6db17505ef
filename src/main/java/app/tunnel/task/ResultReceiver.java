/*
 * Handles the broadcast that reports the update's install session status. When the installer needs
 * the user's confirmation it opens the confirmation screen the installer supplied; any other
 * status is only logged with its message. The activity is used both to start that screen and for
 * its log tag.
 */
package app.tunnel.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.cyrevel.tunnel.MainActivity;

/** Receives the status of the update's install session. */
public final class ResultReceiver extends BroadcastReceiver {
    public final int kind;
    public final MainActivity activity;

    public ResultReceiver(int kind, MainActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("deprecation")
    public final void onReceive(Context context, Intent intent) {
        // A broadcast without a status extra counts as a failure, so it is logged rather than
        // taken for a confirmation request.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer asks the user to confirm through the activity it hands over.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is added because the intent is started as it arrives from the
                // broadcast, apart from any task the activity is running in.
                activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Returning here means a pending confirmation is never logged as a final status.
            return;
        }
        Log.i(activity.logTag, "installApkUpdate: status " + status + ": "
                + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
    }
}
