/*
 * Upload result holding an image URL and a key, both nullable.
 */
package cn.ixdabex.market.model

class UploadResultModel {
    var imgUrl: String? = null
    var key: String? = null
}
