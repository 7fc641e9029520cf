/*
 * Answers a web page's video file-chooser request once the camera permission result arrives. On
 * grant it stores the page's callback on the owning MyWebView and starts video capture with
 * REQUEST_VIDEO, leaving MyWebView.onActivityResult to deliver the file. If the launch throws or
 * permission is denied, the page receives null.
 */
package cn.ixdabex.market.widget.web

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.ValueCallback

import cn.ixdabex.market.util.ToastUtil

import com.hjq.permissions.OnPermissionCallback

class VideoPermissionCallback(private val owner: MyWebView, private val valueCallback: ValueCallback<Array<Uri>>?) : OnPermissionCallback {

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        try {
            owner.fileChooserCallback = this.valueCallback
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // A quality of 1 asks the camera for high-quality capture.
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            owner.activity!!.startActivityForResult(intent, MyWebView.REQUEST_VIDEO)
        } catch (e: Exception) {
            e.printStackTrace()
            // No camera app: the page's request is answered with no file.
            owner.fileChooserCallback = null
            valueCallback?.onReceiveValue(null)
        }
    }

    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        super.onDenied(permissions, doNotAskAgain)
        // Denial answers the page with null at once, since nothing was launched that could answer
        // it later.
        valueCallback?.onReceiveValue(null)
        ToastUtil.showToast("请授予相机权限后重试")
    }

}
