/*
 * Presents a bottom sheet that lets the user take a photo or pick images or videos, asks for the
 * needed runtime permission first, and hands the chosen media to a listener. When the view is
 * created it clicks the gallery button itself, so showing the sheet starts the gallery flow at
 * once. Each click starts a permission request through XXPermissions and then dismisses the sheet.
 * The request, the picker and its result all run from camContext and the listener field, not from
 * the sheet's own view. The count and size limits must be set through showAsNum before showing,
 * because the gallery click reads them.
 */
package cn.ixdabex.market.widget.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import cn.ixdabex.market.R
import cn.ixdabex.market.databinding.DialogSelectImgBinding
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.util.TranslationUtil
import cn.ixdabex.market.util.glide.GlideEngine
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.luck.picture.lib.basic.PictureSelector
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.engine.UriToFileTransformEngine
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.interfaces.OnResultCallbackListener
import com.luck.picture.lib.style.BottomNavBarStyle
import com.luck.picture.lib.style.PictureSelectorStyle
import com.luck.picture.lib.style.SelectMainStyle
import com.luck.picture.lib.utils.SandboxTransformUtils

/**
 * mType chooses between the image and video flows for the gallery. Any value other than TYPE_IMAGE
 * is treated as video.
 */
class SelectImgBottomSheet(private val camContext: Context, private var mType: Int = TYPE_IMAGE) : BaseBottomSheet<DialogSelectImgBinding>(R.layout.dialog_select_img), View.OnClickListener {

    /**
     * The new type only takes effect on the next gallery click, since mType is read when the
     * permission and picker are set up.
     */
    fun setType(type: Int) {
        mType = type
    }

    fun interface OnSelectListener {
        fun onSelect(list: List<LocalMedia>)
    }

    /**
     * Receives the picker's result list unchanged. When it is null the selection is silently
     * dropped, and a cancelled picker never calls it.
     */
    var listener: OnSelectListener? = null

    companion object {
        const val TYPE_IMAGE = 0
        const val TYPE_VIDEO = 1
        /**
         * Builds a fresh picker style that paints the selected-item text, both normal and
         * selected, and the bottom bar's preview text in the app's primary colour.
         */
        fun getPictureSelectorStyle(context: Context): PictureSelectorStyle {
            val primaryColor = ContextCompat.getColor(context, R.color.colorPrimary)
            val pictureParams = PictureSelectorStyle()
            val colorStyle = SelectMainStyle()
            colorStyle.selectNormalTextColor = primaryColor
            colorStyle.selectTextColor = primaryColor
            val bottomNavBarStyle = BottomNavBarStyle()
            bottomNavBarStyle.bottomPreviewSelectTextColor = primaryColor
            pictureParams.bottomBarStyle = bottomNavBarStyle
            pictureParams.selectMainStyle = colorStyle
            return pictureParams
        }

        // Copies the picked file into the app sandbox and reports the new path
        val sandboxEngine: UriToFileTransformEngine
            get() = UriToFileTransformEngine { context, srcPath, mimeType, callback ->
                callback?.onCallback(srcPath, SandboxTransformUtils.copyPathToSandbox(context, srcPath, mimeType))
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.btnCamera.setOnClickListener(this)
        mBinding.btnGallery.setOnClickListener(this)
        mBinding.btnCancel.setOnClickListener(this)
        // Because this runs during view creation, merely showing the sheet opens the gallery flow
        // and then dismisses the sheet in onClick.
        showGallery()
    }

    fun showGallery() {
        mBinding.btnGallery.performClick()
    }

    /**
     * Needs mBinding, so it only works once the view exists, for example after show has created
     * it.
     */
    fun showCamera() {
        mBinding.btnCamera.performClick()
    }

    /**
     * One tip dialog is shared by both buttons. It is created lazily the first time the library
     * actually launches a system permission request, and is dismissed in the result callbacks.
     */
    private var permissionTipDialog: PermissionTipDialog? = null

    override fun onClick(v: View) {
        // The camera path always asks only for CAMERA and ignores mType.
        if (v == mBinding.btnCamera) {
            XXPermissions.with(camContext)
                .permission(Permission.CAMERA)
                .interceptor(object : OnPermissionInterceptor {
                    // The library calls this only when it really has to prompt the system. The tip
                    // dialog is therefore shown alongside the system prompt and not when the
                    // permission is already held.
                    override fun launchPermissionRequest(activity: Activity, allPermissions: MutableList<String>, callback: OnPermissionCallback?) {
                        super.launchPermissionRequest(activity, allPermissions, callback)
                        if (permissionTipDialog == null) permissionTipDialog = PermissionTipDialog()
                        permissionTipDialog?.show(parentFragmentManager)
                    }
                })
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        permissionTipDialog?.dismiss()
                        // The camera always opens for images, whatever mType says, and the
                        // captured file goes through the same sandbox copy as gallery picks.
                        val style = PictureSelector.create(camContext).openCamera(SelectMimeType.ofImage())
                        style.setSandboxFileEngine(sandboxEngine)
                        style.forResult(object : OnResultCallbackListener<LocalMedia> {
                            override fun onResult(result: ArrayList<LocalMedia>) {
                                listener?.onSelect(result)
                            }

                            override fun onCancel() {
                            }
                        })
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                        permissionTipDialog?.dismiss()
                        ToastUtil.showToast("请授予相机权限后重试")
                    }
                })
        } else if (v == mBinding.btnGallery) {
            // TYPE_IMAGE asks for READ_MEDIA_IMAGES and any other type asks for READ_MEDIA_VIDEO.
            // The same choice picks the mime type below.
            XXPermissions.with(camContext)
                    .permission(if (mType == TYPE_IMAGE) Permission.READ_MEDIA_IMAGES else Permission.READ_MEDIA_VIDEO)
                    .interceptor(object : OnPermissionInterceptor {
                        override fun launchPermissionRequest(activity: Activity, allPermissions: MutableList<String>, callback: OnPermissionCallback?) {
                            super.launchPermissionRequest(activity, allPermissions, callback)
                            if (permissionTipDialog == null) permissionTipDialog = PermissionTipDialog()
                            permissionTipDialog?.show(parentFragmentManager)
                        }
                    })
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                        // The tip dialog is dismissed only when it exists and is visible. If the
                        // permission was already granted, no prompt was launched and no tip dialog
                        // was shown.
                        if (permissionTipDialog != null && permissionTipDialog!!.isVisible)
                            permissionTipDialog?.dismiss()
                        // When only part of the request was granted, the code shows a toast and
                        // does not open the picker.
                        if (!allGranted) {
                            ToastUtil.showToast("请授予相册权限后重试")
                            return
                        }
                        // The value is limitSize times 1024. For example, showAsNum(fm, 3, 500)
                        // gives 500 * 1024 = 512000, and the default limitSize of 0 gives 0.
                        var maxSize = (limitSize * 1024).toLong()

                        val type = if (mType == TYPE_IMAGE) SelectMimeType.ofImage() else SelectMimeType.ofVideo()
                        PictureSelector.create(camContext)
                                .openGallery(type)
                                .setMaxSelectNum(maxNum)
                                .setMaxVideoSelectNum(maxNum)
                            .isDisplayCamera(true)
                            .setLanguage(TranslationUtil.selectLanguage)
                            .setSelectMaxFileSize(maxSize)
                                .setSandboxFileEngine(sandboxEngine)
                                .setSelectorUIStyle(getPictureSelectorStyle(camContext))
                                .setImageEngine(GlideEngine.createGlideEngine())
                                .setSelectionMode(SelectModeConfig.MULTIPLE)
                                .forResult(object : OnResultCallbackListener<LocalMedia> {
                                    override fun onResult(result: ArrayList<LocalMedia>) {
                                        listener?.onSelect(result)
                                    }

                                    override fun onCancel() {
                                    }
                                })
                    }

                    override fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                        permissionTipDialog?.dismiss()
                        ToastUtil.showToast("请授予相册权限后重试")
                    }
                })
        }
        // This runs right after the request starts, on every button including cancel. The sheet
        // closes while the permission prompt and picker continue through camContext.
        dismiss()
    }

    /**
     * Used as both the image and video selection cap in the gallery. It defaults to 9 unless
     * showAsNum overrides it.
     */
    private var maxNum = 9
    private var limitSize = 0

    /**
     * Stores the limits before show() so they are in place when the automatic gallery click in
     * onViewCreated reads them.
     */
    fun showAsNum(manager: FragmentManager, count: Int, limitSize: Int) {
        this.maxNum = count
        this.limitSize = limitSize
        show(manager)
    }
}
