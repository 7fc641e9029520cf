// Stand-in for XXPermissions (com.hjq.permissions), which no registry serves; see XXPermissions.kt.
package com.hjq.permissions;

import androidx.annotation.NonNull;
import java.util.List;

public interface OnPermissionCallback {

    /** Some or all of the permissions are granted: those in permissions. */
    void onGranted(@NonNull List<String> permissions, boolean allGranted);

    /** Some permissions were denied: those in permissions. */
    default void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
    }
}
