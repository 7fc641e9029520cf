package cn.ixdabex.market.model

/**
 * A text waiting for translation and the id of the view that shows it.
 */
data class TranslationViewsModel(val text: String, val id: Int)
