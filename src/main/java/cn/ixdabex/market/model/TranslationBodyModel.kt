package cn.ixdabex.market.model

/**
 * 翻译请求体
 */
class TranslationBodyModel(var to: String? = null, var list: List<String>? = null)
