/*
 * One translation entry: the query text, its translation and a type.
 */
package cn.ixdabex.market.model

class TranslationResultModel {
    var type: String? = null
    var translation: String? = null
    var query: String? = null
}
