/*
 * Sets up the VPN's status notification channel and creates notification builders bound to it.
 * newChannel creates the channel with low importance, registerChannel sets its quiet properties,
 * and createBuilder returns builders for that channel. Every builder uses CHANNEL_ID, so a
 * notification only shows once a channel with that id exists.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

/** The VPN's notification channel (API 26+) and builders of notifications posted on it. */
public final class ServiceStarter {
    public static final String CHANNEL_ID = "cyrevel_vpn";

    public static void prepareChannels() {
        // Only writes a debug log line; it creates no channel.
        Log.d("CyrevelVPN", "preparing notification channel " + CHANNEL_ID);
    }

    public static NotificationChannel newChannel() {
        // Low importance: the ongoing status shows without sound or a heads-up popup.
        return new NotificationChannel(CHANNEL_ID, "VPN status", NotificationManager.IMPORTANCE_LOW);
    }

    public static void registerChannel(NotificationChannel channel) {
        // Only sets properties on the given object; it does not hand the channel to
        // NotificationManager, and these properties must be set before the channel is created
        // there.
        channel.setDescription("Shows while the VPN is running");
        channel.setShowBadge(false);
        channel.enableVibration(false);
        channel.setSound(null, null);
    }

    public static Notification.Builder createBuilder(Context context) {
        // The builder posts on CHANNEL_ID.
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
