/*
 * Holds the translation results in arr, which is null until set.
 */
package cn.ixdabex.market.model

class TranslationModel {
    var arr: List<TranslationResultModel>? = null
}
