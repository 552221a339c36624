package permissions;

import android.content.Context;

/**
 * Runtime permission checks.
 */
public final class PermissionCompat {
    /** PackageManager.PERMISSION_GRANTED when the app holds permission, else PERMISSION_DENIED. */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
