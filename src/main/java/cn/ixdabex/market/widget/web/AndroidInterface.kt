/*
 * Bridges a page in MyWebView to native features: the page calls handleMessage with a JSON string,
 * which is parsed into a JsEventModel and dispatched on its envType on the main thread. The
 * handlers open an image or video picker and upload the picks, and ask for camera or storage
 * permission before scanning or downloading. They also change the language, dial a number, open
 * links, save images, forward the user id, start a payment or launch a mini program. Results go
 * back to the page through webView.callH5, and long work is wrapped in baseView.showProgress and
 * dismissProgress. downloadToExternal and openPayment are helpers called only from the dispatcher.
 */
package cn.ixdabex.market.widget.web

import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.activity.ScanQrActivity
import cn.ixdabex.market.base.BaseView
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.model.JsEventModel
import cn.ixdabex.market.model.UploadResultModel
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.JsonUtil
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.util.TranslationUtil
import cn.ixdabex.market.util.ViewUtil
import cn.ixdabex.market.util.eventbus.EventBus
import cn.ixdabex.market.util.http.DownloadUtil
import cn.ixdabex.market.vm.NormalViewModel
import cn.ixdabex.market.vm.UploadViewModel
import cn.ixdabex.market.widget.dialog.ConfirmDialog
import cn.ixdabex.market.widget.dialog.PermissionTipDialog
import cn.ixdabex.market.widget.dialog.SelectImgBottomSheet
import com.chinaums.pppay.unify.UnifyPayPlugin
import com.chinaums.pppay.unify.UnifyPayRequest
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.OnPermissionInterceptor
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.io.File

/**
 * @Description: js交互
 */
class AndroidInterface(private val baseView: BaseView, private val webView: MyWebView) {

    /**
     * Read once from baseView.viewContext at construction; dialogs, permission requests and the
     * pay plugin all use this value, while scanCode reads baseView.viewContext afresh when it
     * starts the activity.
     */
    private val mContext = baseView.viewContext

    // H5中用于调用Android代码的入口
    @JavascriptInterface
    fun handleMessage(msg: String?) {
        // WebView calls methods marked @JavascriptInterface on a background thread, so the whole
        // dispatch moves to the main thread before it touches views or dialogs. A null or empty
        // msg, or one that parses to null, is ignored without any reply.
        CoroutineUtil.runMain {
            if (!TextUtils.isEmpty(msg)) {
                val model = JsonUtil.fromString(msg, JsEventModel::class.java)
                if (model != null) {
                    when (model.envType) {
                        "uploadImage", "uploadVideo" -> {
                            // Only "uploadVideo" selects video; "uploadImage" gets the image type.
                            val videoType = if ("uploadVideo" == model.envType) {
                                SelectImgBottomSheet.TYPE_VIDEO
                            } else {
                                SelectImgBottomSheet.TYPE_IMAGE
                            }
                            val sheet = SelectImgBottomSheet(mContext, videoType)
                            // The listener runs once the user has chosen. Progress is shown here
                            // and dismissed in both the success and the failure callback.
                            sheet.listener = SelectImgBottomSheet.OnSelectListener { images ->
                                baseView.showProgress()
                                CoroutineUtil.runMain {
                                    UploadViewModel.batchUploadOss(model.businessType, images,
                                        object : UploadViewModel.UploadListener {
                                            override fun onUploadSuccess(results: MutableList<UploadResultModel>) {
                                                // Results without an imgUrl are skipped, so urls may
                                                // hold fewer entries than the items picked. The
                                                // reply copies envType and uniStr from the request
                                                // unchanged.
                                                val urls: MutableList<String> = ArrayList()
                                                for (result in results) {
                                                    result.imgUrl?.let { url ->
                                                        urls.add(url)
                                                    }
                                                }
                                                baseView.dismissProgress()
                                                val resultModel = JsEventModel()
                                                resultModel.envType = model.envType
                                                resultModel.uniStr = model.uniStr
                                                resultModel.urls = urls
                                                webView.callH5(resultModel)
                                            }

                                            override fun onUploadFail() {
                                                baseView.dismissProgress()
                                                // A failed upload only shows a toast; the page gets
                                                // no callH5 reply.
                                                ToastUtil.showToast("上传失败")
                                            }

                                            override fun onProgress(progress: Float) {
                                            }
                                        })
                                }
                            }
                            // A missing maxNum means one item may be picked; a missing limitSize
                            // is passed as 0.
                            val maxNum = model.maxNum ?: 1
                            val limitSize = model.limitSize ?: 0
                            // The sheet needs a FragmentManager, so it is shown only when baseView
                            // is an AppCompatActivity or a Fragment. For any other BaseView the
                            // sheet is built but never shown.
                            if (baseView is AppCompatActivity) {
                                sheet.showAsNum(baseView.supportFragmentManager, maxNum, limitSize)
                            } else if (baseView is Fragment) {
                                sheet.showAsNum(baseView.childFragmentManager, maxNum, limitSize)
                            }
                        }

                        "scanCode" -> {
                            // The interceptor shows this tip dialog right after it launches the
                            // system request. Both onGranted and onDenied dismiss it, so it stays
                            // up only while the permission prompt is pending.
                            val tipsDialog = PermissionTipDialog()
                            XXPermissions.with(mContext)
                                .permission(Permission.CAMERA)
                                .interceptor(object : OnPermissionInterceptor {
                                    override fun launchPermissionRequest(
                                        activity: Activity,
                                        allPermissions: MutableList<String>,
                                        callback: OnPermissionCallback?
                                    ) {
                                        super.launchPermissionRequest(
                                            activity, allPermissions, callback
                                        )
                                        tipsDialog.showWithContext(mContext)
                                    }
                                })
                                .request(object : OnPermissionCallback {
                                    override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                                        tipsDialog.dismiss()
                                        // A partial grant counts as failure: the scanner starts
                                        // only when allGranted is true.
                                        if (allGranted) {
                                            baseView.viewContext.startActivity(
                                                Intent(
                                                    baseView.viewContext, ScanQrActivity::class.java
                                                )
                                            )
                                        } else {
                                            ToastUtil.showToast("请授予相机权限后重试")
                                        }
                                    }

                                    override fun onDenied(
                                        permissions: MutableList<String>, doNotAskAgain: Boolean
                                    ) {
                                        super.onDenied(permissions, doNotAskAgain)
                                        tipsDialog.dismiss()
                                        ToastUtil.showToast("请授予相机权限后重试")
                                    }
                                })
                        }

                        "checkUpdate" -> {
                            // No update check runs here; the code only posts "CHECK_UPDATE" for
                            // EventBus subscribers.
                            EventBus.post("CHECK_UPDATE")
                        }

                        "exportFile" -> {
                            // Nothing happens without a url. If write permission is already held,
                            // the download starts at once. Otherwise a ConfirmDialog asks first,
                            // and the permission request is made only after the user confirms.
                            model.url?.let { url ->
                                if (XXPermissions.isGranted(mContext, Permission.WRITE_EXTERNAL_STORAGE)) {
                                    downloadToExternal(url)
                                } else {
                                    ConfirmDialog(content = "请授予存储权限", confirmListener = { dialog ->
                                        dialog.dismiss()
                                        XXPermissions.with(mContext).permission(Permission.WRITE_EXTERNAL_STORAGE)
                                            .request(object : OnPermissionCallback {
                                                override fun onGranted(
                                                    permissions: MutableList<String>, allGranted: Boolean
                                                ) {
                                                    downloadToExternal(url)
                                                }

                                                override fun onDenied(
                                                    permissions: MutableList<String>, doNotAskAgain: Boolean
                                                ) {
                                                    super.onDenied(permissions, doNotAskAgain)
                                                    ToastUtil.showToast("请授予存储权限后重试")
                                                }
                                            })
                                    }).showWithContext(baseView)
                                }
                            }
                        }

                        "changeAppLang" -> {
                            model.lang?.let {
                                // Only a non-null lang is applied; a missing one leaves the
                                // language unchanged.
                                UserData.updateLanguage(it)
                            }
                        }

                        "callApp" -> {
                            model.phone?.let {
                                ViewUtil.callPhone(mContext, it)
                            }
                        }

                        "openNewPage" -> {
                            model.url?.let {
                                ViewUtil.openUrlInBrowser(it)
                            }
                        }

                        "saveToAlbum" -> {
                            // A null or empty url is skipped.
                            if (!TextUtils.isEmpty(model.url)) {
                                ViewUtil.downloadImageToAlbum(mContext, model.url)
                            }
                        }

                        "sendUserInfo" -> {
                            // The id is stored in UserData before it is sent, even when the page
                            // sends null.
                            UserData.userId = model.id
                            NormalViewModel.sendUserInfo(model.id)
                        }

                        "openPayment" -> {
                            openPayment(model.type, model.appPayRequest)
                        }

                        "wxPay" -> {
                            val api = WXAPIFactory.createWXAPI(mContext, "YOUR_WX_APP_ID")
                            api.registerApp("YOUR_WX_APP_ID")
                            val req = WXLaunchMiniProgram.Req()
                            req.userName = model.userName
                            req.path = model.path
                            // miniprogramType is required: the !! throws NullPointerException when
                            // the page leaves it out, while userName and path are passed even if
                            // they are null.
                            req.miniprogramType = model.miniprogramType!!
                            api.sendReq(req)
                        }

                        else -> {
                            // An unhandled envType gets a map reply whose keys keep insertion
                            // order: envType set to "unKnownEventType" and data holding the parsed
                            // request. The page can tell from this that the event was not
                            // recognised.
                            webView.callH5(
                                JsonUtil.jsonToString(
                                    linkedMapOf(
                                        "envType" to "unKnownEventType", "data" to model
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     *下载文件至应用的外部
     */
    private fun downloadToExternal(url: String) {
        // When external files storage is unavailable, the path is null and the method returns
        // without showing progress or telling the user.
        MyApplication.app.getExternalFilesDir(null)?.path?.let {
            baseView.showProgress()
            val names = url.split("/".toRegex()).dropLastWhile { name ->
                name.isEmpty()
            }.toTypedArray()
            DownloadUtil.downloadFile(
                fileUrl = url, saveDir = it, fileName = names[names.size - 1],
                listener = object : DownloadUtil.DownloadListener {
                        override fun onProgress(progress: Int) {}
                        override fun onSuccess(file: File) {
                            // Download callbacks switch to the main thread before any dialog or
                            // toast. The saved-path dialog has no cancel button and cannot be
                            // cancelled, so the user must confirm it.
                            CoroutineUtil.runMain {
                                ConfirmDialog(
                                    content = TranslationUtil.getTranslationText("已保存至")
                                            + "：“" + file.path + "”",
                                    isShowCancel = false,
                                    cancelable = false
                                ).showWithContext(baseView)
                                baseView.dismissProgress()
                            }
                        }

                        override fun onError(throwable: Throwable) {
                            CoroutineUtil.runMain {
                                // Progress is dismissed on error as well as on success, so the
                                // indicator never stays up after the download ends.
                                ToastUtil.showToast("下载失败")
                                baseView.dismissProgress()
                            }
                        }
                    })

        }
    }

    private fun openPayment(type: String?, appPayRequest: Any?) {
        // The listener is set before the request is sent, so it is already in place when the
        // result arrives. It reports only through toasts, and only when resultCode is "1003": it
        // picks a message by type and falls back to the plugin's msg for any other type.
        val unifyPayPlugin = UnifyPayPlugin.getInstance(mContext)
        unifyPayPlugin.setListener { resultCode, msg ->
            if ("0000" != resultCode && "1003" == resultCode) {
                if (type == "wechat") {
                    ToastUtil.showToast("请安装微信")
                } else if (type == "alipay") {
                    ToastUtil.showToast("请安装支付宝")
                } else {
                    ToastUtil.showToast(msg)
                }

            }
        }
        val unifyPayRequest = UnifyPayRequest()
        // payChannel is set only for "wechat" and "alipay"; any other type sends the request with
        // payChannel as UnifyPayRequest leaves it.
        if (type == "wechat") {
            unifyPayRequest.payChannel = "01"
        } else if (type == "alipay") {
            unifyPayRequest.payChannel = "02"
        }
        // appPayRequest is whatever object the page sent, and it is turned back into a JSON string
        // for payData.
        unifyPayRequest.payData = JsonUtil.jsonToString(appPayRequest)
        unifyPayPlugin.sendPayRequest(unifyPayRequest)
        // The event is posted right after sending, for every type and not only "alipay", and
        // before any result reaches the listener.
        EventBus.post("ON_START_ALIPAY")
    }
}
