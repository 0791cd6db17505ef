/*
 * Starts a service as a foreground service.
 */
package services;

import android.content.Context;
import android.content.Intent;

/** Starts a service that must call startForeground once it runs (API 26+). */
public final class ServiceStarter {
    public static void start(Context context, Intent intent) {
        // The service must then call startForeground soon after it starts, or the system stops it.
        context.startForegroundService(intent);
    }
}
