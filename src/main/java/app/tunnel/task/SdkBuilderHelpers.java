/*
 * Collects direct calls to ContentInfo.Builder, PackageInstaller.SessionParams and
 * AttachedSurfaceControl in static methods, each forwarding its arguments to one platform call.
 */
package app.tunnel.task;

import android.content.ClipData;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.view.AttachedSurfaceControl;
import android.view.ContentInfo;
import android.view.SurfaceControl;

/** Static wrappers around newer platform APIs. */
public abstract class SdkBuilderHelpers {
    public static ContentInfo.Builder newContentInfoBuilder(ClipData clipData, int i) {
        return new ContentInfo.Builder(clipData, i);
    }

    public static void configureInstallParams(PackageInstaller.SessionParams params) {
        // Asks the platform not to require user confirmation for the install session these params
        // create.
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }

    public static void setLinkUri(ContentInfo.Builder builder, Uri uri) {
        builder.setLinkUri(uri);
    }

    public static void applyTransaction(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction transaction) {
        // The transaction is applied together with the next frame drawn for this surface rather
        // than immediately.
        attachedSurfaceControl.applyTransactionOnDraw(transaction);
    }

    public static void setContentFlags(ContentInfo.Builder builder, int i) {
        builder.setFlags(i);
    }

    public static void setExtras(ContentInfo.Builder builder, Bundle bundle) {
        builder.setExtras(bundle);
    }

    public static void doNothing() {
    }
}
