/*
 * Asks whether this app holds a permission.
 */
package compat;

import android.content.Context;

public final class PermissionHelper {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    public static int check(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
