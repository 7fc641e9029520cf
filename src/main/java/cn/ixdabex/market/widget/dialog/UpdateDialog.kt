/*
 * Shows an app-update dialog with the version and release notes from an UpdateModel. On confirm it
 * either opens the download URL in a browser or, after the install-packages permission is granted,
 * downloads an APK and shows progress. The model is kept in a field and also as JSON in the
 * arguments, so the getter can rebuild it after the fragment is recreated. A forced update
 * (force() before showing) hides cancel and keeps the dialog open after download with an install
 * button. A failed download restores the buttons so the user can retry.
 */
package cn.ixdabex.market.widget.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentManager
import cn.ixdabex.market.MyApplication
import cn.ixdabex.market.R
import cn.ixdabex.market.databinding.DialogUpdateBinding
import cn.ixdabex.market.model.UpdateModel
import cn.ixdabex.market.util.FileUtil
import cn.ixdabex.market.util.JsonUtil
import cn.ixdabex.market.util.ToastUtil
import cn.ixdabex.market.util.ViewUtil
import cn.ixdabex.market.util.http.DownloadUtil
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import java.io.File

class UpdateDialog : BaseDialog<DialogUpdateBinding>() {

    override fun getLayoutId(): Int {
        return R.layout.dialog_update
    }

    // Kept in the arguments too, so that a dialog restored by the system still has it.
    private var model: UpdateModel? = null
        get() = field ?: JsonUtil.fromString(arguments?.getString("model"), UpdateModel::class.java).also { field = it }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var content: String? = model?.content
        // Turns literal backslash-n pairs in the text into real line breaks. For example,
        // "fix\\nspeed" becomes two lines. Null or empty content is left as it is.
        if (!TextUtils.isEmpty(content)) content = content!!.replace("\\n", "\n")
        mBinding.tvContent.text = content
        mBinding.btnConfirm.text = "立即更新"
        mBinding.tvVersion.text = model?.versionName
        // isCancelable is read here, so force() must be called before the view is created for the
        // cancel button to be hidden.
        if (isCancelable) setCancelButton(mBinding.btnCancel) else   mBinding.btnCancel.visibility = View.GONE
        mBinding.btnConfirm.setOnClickListener(this)
    }

    /**
     * Writes the model both to the field and to the arguments as JSON before showing. The getter
     * can then rebuild it if the field is empty after recreation.
     */
    fun show(manager: FragmentManager, model: UpdateModel) {
        this.model = model
        arguments = Bundle().apply { putString("model", JsonUtil.jsonToString(model)) }
        super.show(manager, "")
    }

    /**
     * Besides blocking back and outside taps, this changes layout and post-download behaviour,
     * which all check isCancelable.
     */
    fun force() {
        isCancelable = false
    }


    override fun onClick(v: View?) {
        super.onClick(v)
        if (v == mBinding.btnConfirm) {
            // When ViewUtil.isGoogle() is true, the URL goes to the browser and no permission or
            // download happens.
            if (ViewUtil.isGoogle()) {
                ViewUtil.openUrlInBrowser(model?.downloadUrl)
                return
            }
            // Install permission is requested before any download starts. update() runs only when
            // all requested permissions are granted.
            XXPermissions.with(this)
                .permission(Permission.REQUEST_INSTALL_PACKAGES)
                .request(object : OnPermissionCallback {
                    override fun onGranted(permissions: List<String>, allGranted: Boolean) {
                        if (!allGranted) {
                            ToastUtil.showToast("请授予安装权限后重试")
                            return
                        }
                        update()
                    }

                    override fun onDenied(permissions: List<String>, doNotAskAgain: Boolean) {
                        super.onDenied(permissions, doNotAskAgain)
                        ToastUtil.showToast("请授予安装权限后重试")
                    }
                })
        }
    }

    private fun update() {
        // Show progress view and hide confirm button
        mBinding.apply {
            btnConfirm.visibility = View.GONE
            btnCancel.visibility = View.GONE
            downloadView.visibility = View.VISIBLE
            tvStatus.text = "(0%)" // Initialize the text to indicate no progress
            progressView.progress = 0 // Set initial progress to 0
        }

        // The APK is written as update.apk under the app's internal files directory, joined from
        // the directory path and "/update.apk". The code assumes downloadUrl is not null.
        DownloadUtil.downloadFile(
            model!!.downloadUrl!!,
            MyApplication.app.filesDir.absolutePath,
            "/update.apk",
            object : DownloadUtil.DownloadListener {
                // Repeated progress values are skipped. For example, reports of 5, 5 and 6 post
                // only two UI updates, for 5 and 6.
                var lastProgress = 0
                override fun onProgress(progress: Int) {
                    println("Download progress: $progress%")
                    // Update progress UI here
                    if (lastProgress != progress) {
                        lastProgress = progress

                        // post queues the change on the view's message queue, so the widgets are
                        // touched on the main thread whichever thread reports progress.
                        mBinding.tvStatus.post {
                            mBinding.progressView.progress = progress
                            mBinding.tvStatus.text = "$progress%"
                        }
                    }
                }

                override fun onSuccess(file: File) {
                    mBinding.tvStatus.post {
                        // The FileProvider authority is the package name plus ".fileProvider". For
                        // example, a package cn.x gives cn.x.fileProvider.
                        val fileProvider = requireContext().packageName + ".fileProvider"
                        FileUtil.installApk(requireContext(), file, fileProvider)
                        // A cancelable dialog closes after launching the installer. A forced one
                        // stays open, so the user cannot get past it without installing.
                        if(isCancelable) {
                            dismiss()
                        } else {
                            mBinding.btnConfirm.visibility = View.VISIBLE
                            mBinding.downloadView.visibility = View.GONE
                            mBinding.btnConfirm.text = context?.getString(R.string.install_now)
                            // This replaces the dialog's onClick listener on the confirm button.
                            // Later taps reinstall the already downloaded file instead of asking
                            // for permission and downloading again.
                            mBinding.btnConfirm.setOnClickListener {
                                FileUtil.installApk(requireContext(), file, fileProvider)
                            }
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    mBinding.tvStatus.post {
                        ToastUtil.showToast("下载失败")
                        mBinding.downloadView.visibility = View.GONE
                        mBinding.btnConfirm.visibility = View.VISIBLE
                        // The cancel button comes back only for cancelable dialogs. A forced
                        // update offers only the retry-labelled confirm button, which runs the
                        // full onClick flow again.
                        if(isCancelable) mBinding.btnCancel.visibility = View.VISIBLE
                        mBinding.btnConfirm.text = context?.getString(R.string.net_error_redownload)
                    }
                }
            })
    }

}
