/*
 * Registers a receiver with an explicit export flag.
 */
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class PermissionChecker {
    /** flags carries RECEIVER_EXPORTED or RECEIVER_NOT_EXPORTED (API 26+). */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // Returns whatever registerReceiver returns for the filter, such as a sticky intent that
        // matches it.
        return context.registerReceiver(receiver, filter, flags);
    }
}
