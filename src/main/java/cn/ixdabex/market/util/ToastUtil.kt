/*
 * Shows a short toast from the application context inside CoroutineUtil.runMain. When translate is
 * true, the default, the text first goes through TranslationUtil.
 */
package cn.ixdabex.market.util

import android.widget.Toast
import cn.ixdabex.market.MyApplication

object ToastUtil {
    /**
     * A null message shows nothing.
     */
    fun showToast(msg: String?, translate: Boolean = true) {
        if (msg != null) {
            CoroutineUtil.runMain {
                if (!translate) {
                    Toast.makeText(MyApplication.app, msg, Toast.LENGTH_SHORT).show()
                } else {
                    // If no translation is returned, no toast is shown, not even the original
                    // text.
                    val translationText: String? = TranslationUtil.getTranslationText(msg)
                    if (translationText != null) {
                        Toast.makeText(MyApplication.app, translationText, Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        }
    }
}
