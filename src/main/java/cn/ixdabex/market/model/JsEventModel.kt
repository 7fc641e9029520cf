/*
 * Filled from the page's JSON message. Fields its envType does not use stay null, but businessType
 * and id default to empty strings, so they appear even in a NON_NULL echo such as the unknown-type
 * reply.
 */
package cn.ixdabex.market.model

/**
 * A message between the page and the app; envType names the job.
 */
class JsEventModel {
    var envType: String? = null
    var businessType: String = ""
    var uniStr: String? = null
    var urls: List<String>? = null
    var maxNum: Int? = null
    var limitSize: Int? = null
    var url: String? = null
    var lang: String? = null
    var phone: String? = null
    var id: String = ""
    var type: String? = null
    var appPayRequest: Any? = null
    var userName: String? = null
    var path: String? = null
    var miniprogramType: Int? = null
}
