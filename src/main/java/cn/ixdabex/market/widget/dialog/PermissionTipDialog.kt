/*
 * Shows a permission notice that cannot be dismissed, as a full-width bar at the top of the
 * screen. Its text is the default tip below, translated on the main thread once the view exists.
 */
package cn.ixdabex.market.widget.dialog

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import cn.ixdabex.market.R
import cn.ixdabex.market.databinding.DialogPermissionTipBinding
import cn.ixdabex.market.util.CoroutineUtil
import cn.ixdabex.market.util.TranslationUtil

class PermissionTipDialog : BaseDialog<DialogPermissionTipBinding>() {

    /**
     * Source text for the notice, passed through TranslationUtil before it is shown.
     */
    private val DEFAULT_TIP = "当您在使用APP时，" +
            "会在扫一扫、找货、浏览商品时访问相机、存储权限。" +
            "不授权上述权限，不影响APP其他功能使用。"

    init {
        // Set in init, so the dialog is already non-cancelable when it is first shown.
        isCancelable = false
    }

    override fun getStyleRes(): Int {
        return R.style.permissionDialog
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_permission_tip
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog has started, so gravity and size are set here
        // rather than in onViewCreated.
        dialog?.window?.let { window ->
            window.setGravity(Gravity.TOP)
            window.attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                // The changed attributes are assigned back to the window so that the new width and
                // height take effect.
                window.attributes = this
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        CoroutineUtil.runMain {
            // The binding's root view is itself the text view that shows the tip.
            mBinding.root.text = TranslationUtil.getTranslationText(DEFAULT_TIP)
        }
    }
}
