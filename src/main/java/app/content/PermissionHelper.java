/*
 * Forwards the request to the fragment, which receives the result in onRequestPermissionsResult
 * with the same request code.
 */
package app.content;

import androidx.fragment.app.Fragment;

public class PermissionHelper {

    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

}
