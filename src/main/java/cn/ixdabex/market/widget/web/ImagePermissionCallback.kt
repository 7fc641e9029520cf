/*
 * Answers a web page's image file-chooser request once the permission result arrives. On grant it
 * stores the page's callback on the owning MyWebView, then builds a chooser that offers the
 * gallery plus a camera capture writing into a file from createImageFile, and launches it for a
 * result. MyWebView.onActivityResult later hands the picked or captured Uri to that stored
 * callback.
 */
package cn.ixdabex.market.widget.web

import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import android.provider.MediaStore
import android.webkit.ValueCallback

import androidx.core.content.FileProvider

import cn.ixdabex.market.util.ToastUtil

import com.hjq.permissions.OnPermissionCallback

import java.io.File
import java.io.IOException

class ImagePermissionCallback(private val owner: MyWebView, private val valueCallback: ValueCallback<Array<Uri>>?) : OnPermissionCallback {

    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        try {
            // This must be set before startActivityForResult, because onActivityResult answers the
            // page only through this field.
            owner.fileChooserCallback = this.valueCallback

            // 创建用于选择本地图片的Intent
            val galleryIntent = Intent(Intent.ACTION_PICK, null)
            galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")

            // 创建用于拍照的Intent
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // 创建一个文件用于保存camera拍下来的照片
            var photoFile: File? = null
            // If the temp file can't be made, the camera intent goes out without EXTRA_OUTPUT, so
            // a photo can only come back in the result intent's data.
            try {
                photoFile = owner.createImageFile()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            // 继续拍照逻辑
            if (photoFile != null) {
                // The authority is the package name plus ".fileProvider". If no FileProvider has
                // that authority, getUriForFile throws and the outer catch ends this path before
                // the chooser starts.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(owner.activity!!, owner.activity!!.packageName + ".fileProvider", photoFile))
            }

            // 选择图片
            val pickOrCaptureIntent = Intent.createChooser(galleryIntent, "选择图片来源")
            // EXTRA_INITIAL_INTENTS puts the camera beside the gallery targets as one more choice.
            pickOrCaptureIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(takePictureIntent))
            // onActivityResult doesn't check this request code; it only checks whether a callback
            // is stored.
            owner.activity!!.startActivityForResult(pickOrCaptureIntent, 15)
        } catch (e: Exception) {
            e.printStackTrace()
        }


    }

    /**
     * When only some permissions were granted, onGranted may already have stored this callback and
     * opened the chooser. The identity check below then leaves the answer to onActivityResult.
     */
    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
        super.onDenied(permissions, doNotAskAgain)
        // With nothing granted no chooser opened: the page's request is answered with no file.
        if (owner.fileChooserCallback !== valueCallback) valueCallback?.onReceiveValue(null)
        ToastUtil.showToast("请授予相机权限后重试")
    }

}
