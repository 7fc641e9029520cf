/*
 * Shows the privacy policy page in a web view, picked by the device's first locale, and makes the
 * user agree or disagree. Disagreeing dismisses the dialog and exits the app. Agreeing dismisses
 * it and forwards the click to the listener given by the caller.
 */
package cn.ixdabex.market.widget.dialog

import android.os.Bundle
import android.view.View
import cn.ixdabex.market.R
import cn.ixdabex.market.databinding.DialogProtocolBinding
import cn.ixdabex.market.util.ActivityLifeCallBack
import java.util.Locale

class ProtocolDialog(private val listener: View.OnClickListener) : BaseDialog<DialogProtocolBinding>() {
    override fun getLayoutId(): Int {
        return R.layout.dialog_protocol
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mBinding.webView.noIndicator()
        // Uses the first entry in the configuration's locale list, which is the user's top
        // language preference.
        val locale: Locale = view.context.resources.configuration.locales.get(0)
        // Only "zh" selects the Chinese page; every other language, listed or not, gets the
        // English page.
        var url = when (locale.language) {
            "ru" -> "https://static.shop.example/static/app/protocol/policy-en.html"
            "tr" -> "https://static.shop.example/static/app/protocol/policy-en.html"
            "zh" -> "https://static.shop.example/static/app/protocol/policy-zh.html"
            "id" -> "https://static.shop.example/static/app/protocol/policy-en.html"
            else -> "https://static.shop.example/static/app/protocol/policy-en.html"
        }
        if (locale.language == "") {
            url = "https://static.shop.example/static/app/protocol/policy-en.html"
        }
        mBinding.webView.loadUrl(url)
        // With back and outside taps ignored, the dialog closes only through one of the two
        // buttons.
        isCancelable = false
        mBinding.btnDisagree.setOnClickListener {
            dismiss()
            // The dialog is dismissed first, and then ActivityLifeCallBack closes the app.
            ActivityLifeCallBack.exitApp()
        }
        mBinding.btnAgree.setOnClickListener {
            dismiss()
            // The listener receives the agree button as the clicked view.
            listener.onClick(it)
        }
    }
}
