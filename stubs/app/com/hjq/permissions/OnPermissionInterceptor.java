// Stand-in for XXPermissions (com.hjq.permissions), which no registry serves; see XXPermissions.kt.
package com.hjq.permissions;

import android.app.Activity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.util.List;

public interface OnPermissionInterceptor {

    /** Asks the system for the permissions through the activity. */
    default void launchPermissionRequest(@NonNull Activity activity, @NonNull List<String> allPermissions,
                                         @Nullable OnPermissionCallback callback) {
        XXPermissions.launch(activity, allPermissions, callback);
    }
}
