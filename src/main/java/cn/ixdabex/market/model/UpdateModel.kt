/*
 * Plain holder for update data; the two integer versions default to 0, and the name, text and
 * download link default to null when absent.
 */
package cn.ixdabex.market.model

class UpdateModel {
    var version: Int = 0
    var lowestVersion: Int = 0
    var versionName: String? = null
    var content: String? = null
    var downloadUrl: String? = null
}
