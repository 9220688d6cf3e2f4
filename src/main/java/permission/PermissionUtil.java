/*
 * Picks the permission set by SDK level and asks ContextCompat about each permission in it.
 */
package permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * The storage permissions the app needs: media read permissions from API 33, storage read and
 * write before. The caller requests them (request code 1) when check does not return 1.
 */
public class PermissionUtil {

    /**
     * These arrays are public so the caller can pass the same set to the permission request.
     */
    public static final String[] permissionsApi33 = {
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO};

    public static final String[] permissionsLegacy = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** 1 when every permission of this API level is granted, else 0. */
    public static int check(Activity activity) {
        // TIRAMISU is API 33; from that level on, the media permissions replace the storage ones.
        String[] permissions = Build.VERSION_CODES.TIRAMISU <= Build.VERSION.SDK_INT ? permissionsApi33 : permissionsLegacy;
        for (String p : permissions) {
            // Stops at the first permission that is not granted.
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                return 0;
            }
        }
        return 1;
    }
}
