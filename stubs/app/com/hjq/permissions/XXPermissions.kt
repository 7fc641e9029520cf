// Stand-in for XXPermissions (com.hjq.permissions), a runtime-permission library that no registry
// serves: only what this app calls, written from its callers. Requests go to the system through
// the activity's ActivityResultRegistry.
package com.hjq.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import java.util.concurrent.atomic.AtomicInteger

object Permission {
    const val CAMERA = Manifest.permission.CAMERA
    const val WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
    const val READ_MEDIA_IMAGES = Manifest.permission.READ_MEDIA_IMAGES
    const val READ_MEDIA_VIDEO = Manifest.permission.READ_MEDIA_VIDEO
    const val REQUEST_INSTALL_PACKAGES = Manifest.permission.REQUEST_INSTALL_PACKAGES
}

class XXPermissions private constructor(private val context: Context) {
    private val permissions = mutableListOf<String>()
    private var interceptor: OnPermissionInterceptor? = null

    fun permission(vararg names: String): XXPermissions {
        permissions.addAll(names)
        return this
    }

    fun interceptor(interceptor: OnPermissionInterceptor): XXPermissions {
        this.interceptor = interceptor
        return this
    }

    /**
     * All granted: onGranted at once. Otherwise the interceptor asks through the activity.
     */
    fun request(callback: OnPermissionCallback) {
        if (permissions.all { isGranted(context, it) }) {
            callback.onGranted(permissions.toMutableList(), true)
            return
        }
        val activity = findActivity(context) ?: return
        (interceptor ?: object : OnPermissionInterceptor {}).launchPermissionRequest(activity, permissions.toMutableList(), callback)
    }

    companion object {
        private val requestCount = AtomicInteger()

        @JvmStatic
        fun with(context: Context): XXPermissions = XXPermissions(context)

        @JvmStatic
        fun with(fragment: Fragment): XXPermissions = XXPermissions(fragment.requireActivity())

        /**
         * REQUEST_INSTALL_PACKAGES is granted in the system's settings, not at run time.
         */
        @JvmStatic
        fun isGranted(context: Context, vararg names: String): Boolean = names.all {
            if (it == Permission.REQUEST_INSTALL_PACKAGES) {
                context.packageManager.canRequestPackageInstalls()
            } else {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        }

        /**
         * Sends the granted names to onGranted and the denied ones to onDenied.
         */
        @JvmStatic
        fun launch(activity: Activity, permissions: List<String>, callback: OnPermissionCallback?) {
            // An activity that is not a ComponentActivity gets no request, and its callback never
            // runs, while the library asks through a plain Activity as well.
            val registry = (activity as? ComponentActivity)?.activityResultRegistry ?: return
            var launcher: ActivityResultLauncher<Array<String>>? = null
            launcher = registry.register("XXPermissions#" + requestCount.incrementAndGet(),
                ActivityResultContracts.RequestMultiplePermissions()) { result ->
                launcher?.unregister()
                val granted = permissions.filter { result[it] == true || isGranted(activity, it) }.toMutableList()
                val denied = permissions.filterNot { it in granted }.toMutableList()
                if (granted.isNotEmpty()) callback?.onGranted(granted, denied.isEmpty())
                if (denied.isNotEmpty()) {
                    callback?.onDenied(denied, denied.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
                }
            }
            // REQUEST_INSTALL_PACKAGES goes to the system in this same runtime request as the
            // other names, where the library instead sends the user to the system's settings page
            // for it.
            launcher.launch(permissions.toTypedArray())
        }

        private fun findActivity(context: Context): Activity? {
            var ctx: Context? = context
            while (ctx is ContextWrapper) {
                if (ctx is Activity) return ctx
                ctx = ctx.baseContext
            }
            return null
        }
    }
}
