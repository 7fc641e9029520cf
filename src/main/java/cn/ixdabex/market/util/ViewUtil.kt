/*
 * Stateless helpers that read the given context or MyApplication.app at call time. The helpers
 * that hand work to other apps add FLAG_ACTIVITY_NEW_TASK, because the context they start from
 * need not be an activity. Image saving goes through DownloadUtil and FileUtil and reports its
 * outcome by toast.
 */
package cn.ixdabex.market.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.util.http.DownloadUtil
import java.io.File

object ViewUtil {
    fun dp2px(context: Context, dp: Int): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 is 27.5
        // + 0.5, which gives 28 px.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * The Google Play build sets the manifest's CHANNEL to "google"; it updates through the store.
     */
    fun isGoogle(): Boolean {
        val app = MyApplication.app
        val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
        return info.metaData?.getString("CHANNEL") == "google"
    }

    /**
     * The active network's kind, such as WIFI or MOBILE; NONE without a connection.
     */
    fun getNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Connection is required, so a network that is present but still connecting also yields
        // NONE.
        return manager.activeNetworkInfo?.takeIf { it.isConnected }?.typeName ?: "NONE"
    }

    fun callPhone(context: Context, phone: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openUrlInBrowser(url: String?) {
        // Null or empty links are dropped instead of starting a view intent with no data.
        if (url.isNullOrEmpty()) return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MyApplication.app.startActivity(intent)
    }

    /**
     * Downloads the image into the cache, saves it to the album and toasts the outcome.
     */
    fun downloadImageToAlbum(context: Context, url: String?) {
        if (url.isNullOrEmpty()) return
        DownloadUtil.downloadFile(
            url,
            context.cacheDir.absolutePath,
            "album_${System.currentTimeMillis()}",
            object : DownloadUtil.DownloadListener {
                override fun onProgress(progress: Int) {}

                override fun onSuccess(file: File) {
                    val saved = FileUtil.saveBitmapToAlbum(context, BitmapFactory.decodeFile(file.absolutePath))
                    // The cache copy is deleted whether or not the album save worked, since only
                    // the decoded bitmap was needed.
                    file.delete()
                    ToastUtil.showToast(if (saved) "已保存到相册" else "保存失败")
                }

                override fun onError(throwable: Throwable) {
                    // A failed download gives the same failure toast as a failed save.
                    ToastUtil.showToast("保存失败")
                }
            })
    }
}
