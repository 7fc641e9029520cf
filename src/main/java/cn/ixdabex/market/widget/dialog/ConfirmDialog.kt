/*
 * Shows a confirm dialog with an optional title, optional content and a confirm button, plus a
 * cancel button unless isShowCancel is false. onViewCreated hides any empty text view, applies the
 * cancelable flag and wires the buttons. Clicks pass through onClick, which hands the dialog
 * itself to confirmListener.
 */
package cn.ixdabex.market.widget.dialog

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import cn.ixdabex.market.R
import cn.ixdabex.market.databinding.DialogConfirmBinding
import cn.ixdabex.market.util.TranslationUtil

class ConfirmDialog(
        val title: String? = null,
        val content: String? = null,
        val cancelable: Boolean = true,
        val isShowCancel: Boolean = true,
        val autoTranslate: Boolean = true,
        val confirmListener: ((ConfirmDialog) -> Unit)? = null
) : BaseDialog<DialogConfirmBinding>() {
    override fun getLayoutId(): Int {
        return R.layout.dialog_confirm
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // TextUtils.isEmpty treats both null and "" as empty, so a missing title removes the view
        // rather than showing a blank line.
        if (TextUtils.isEmpty(title)) {
            mBinding.tvTitle.visibility = View.GONE
        } else {
            mBinding.tvTitle.visibility = View.VISIBLE
            mBinding.tvTitle.text = title
        }
        if (TextUtils.isEmpty(content)) {
            mBinding.tvContent.visibility = View.GONE
        } else {
            mBinding.tvContent.visibility = View.VISIBLE
            mBinding.tvContent.text = content
        }
        isCancelable = cancelable
        // Without a cancel button, the confirm button is passed to setCancelButton instead, and
        // this class gives it no click listener of its own.
        if (!isShowCancel) {
            mBinding.btnCancel.visibility = View.GONE
            mBinding.vDivider.visibility = View.GONE
            setCancelButton(mBinding.btnConfirm)
        } else {
            setCancelButton(mBinding.btnCancel)
            mBinding.btnConfirm.setOnClickListener(this)
        }
    }

    /**
     * When autoTranslate is false, every view in the binding is translated here through
     * TranslationUtil, and false is still returned to the base class.
     */
    override fun autoTranslate(): Boolean {
        if (!autoTranslate) {
            TranslationUtil.translateAll(mBinding)
        }
        return autoTranslate
    }

    /**
     * super.onClick runs first, and then only a confirm click reaches confirmListener; this method
     * does not dismiss the dialog.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        when (v) {
            mBinding.btnConfirm -> confirmListener?.invoke(this)
        }
    }
}
