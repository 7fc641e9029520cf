/*
 * Translates on-screen text into the user's chosen language through a batch translation API, and
 * maps that language to a picture-library language code. translateAll gathers TextViews from a
 * view binding, sends all their texts in one request on an IO coroutine, then writes the results
 * back on the main thread, matching each response entry to a view by position. getTranslationText
 * does the same for a single string and suspends until the result arrives. When the language is
 * "zh", both return before any network call.
 */
package cn.ixdabex.market.util

import android.view.View
import android.widget.TextView
import androidx.core.view.allViews
import androidx.viewbinding.ViewBinding
import cn.ixdabex.market.constant.UserData
import cn.ixdabex.market.model.TranslationBodyModel
import cn.ixdabex.market.model.TranslationModel
import cn.ixdabex.market.model.TranslationViewsModel
import cn.ixdabex.market.util.CoroutineUtil.runIO
import cn.ixdabex.market.util.CoroutineUtil.runMain
import cn.ixdabex.market.util.http.ApiResult
import cn.ixdabex.market.util.http.HttpUtil
import com.luck.picture.lib.language.LanguageConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TranslationUtil {

    fun translateAll(binding: ViewBinding) {
        if (UserData.language=="zh"){
            return
        }
        // These two lists are filled together, so response entry i belongs to translationList[i];
        // keep their order in step.
        val translationList = mutableListOf<TranslationViewsModel>()
        val translationTexts = mutableListOf<String>()
        // Collect every TextView that has an id and non-empty text
        binding.root.allViews.forEach {
            val textView = it as? TextView?:return@forEach
            if (textView.id == View.NO_ID || textView.text.isEmpty()) return@forEach
            translationList.add(TranslationViewsModel(textView.text.toString(), textView.id))
            translationTexts.add(textView.text.toString())
        }
        if (translationList.isEmpty()) return
        runIO {
            val translationsModel: TranslationModel? = try {
                val result = HttpUtil.apiService.batchTranslate(TranslationBodyModel(UserData.language, translationTexts))
                if (result.isSuccess) result.data else null
            } catch (e: Exception) {
                ApiResult.handleException<Any>(e, true, null)
                null
            }
            // A failed request, an exception or an empty result leaves every view showing its
            // original text.
            if (translationsModel?.arr.isNullOrEmpty()) return@runIO
            runMain {
                translationsModel?.arr?.forEachIndexed { index, translationIndexModel ->
                    val text = translationIndexModel.translation?:return@forEachIndexed
                    // getOrNull skips extra response entries; if the response has fewer entries
                    // than were sent, the remaining views keep their text.
                    val translationView = translationList.getOrNull(index)?:return@forEachIndexed
                    // The view is found again by id, so when two TextViews share an id,
                    // findViewById returns the first one it finds and that view gets both
                    // translations.
                    binding.root.findViewById<TextView>(translationView.id).text = text
                }
            }
        }
    }

    /**
     * Returns the text unchanged for "zh", and null when the request fails, the result is empty or
     * the first entry has no translation.
     */
    suspend fun getTranslationText(text: String): String?{
        if (UserData.language=="zh"){
            return text
        }
        return withContext(Dispatchers.IO){
            try {
                val translationsModel: TranslationModel? = try {
                    val result = HttpUtil.apiService.batchTranslate(TranslationBodyModel(UserData.language, mutableListOf(text)))
                    if (result.isSuccess) result.data else null
                } catch (e: Exception) {
                    ApiResult.handleException<Any>(e, true, null)
                    null
                }
                return@withContext if (translationsModel?.arr.isNullOrEmpty()) null else translationsModel?.arr?.getOrNull(0)?.translation
            } catch (e: Exception){
                e.printStackTrace()
            }
            return@withContext null
        }
    }

    /**
     * Read from UserData.language on each access; "tr" and "indonesian" return plain numbers
     * rather than LanguageConfig constants.
     */
    val selectLanguage: Int
        get() = when(UserData.language){
            "zh" -> {
                LanguageConfig.CHINESE
            }
            "ru" -> {
                LanguageConfig.RU
            }
            "tr" -> {
                14
            }
            "indonesian" -> {
                15
            }
            else -> {
                // Any language not listed maps to English.
                LanguageConfig.ENGLISH
            }
        }
}
