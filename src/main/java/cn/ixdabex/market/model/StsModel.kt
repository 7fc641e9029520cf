/*
 * Temporary key pair and security token, plus the endpoint, bucket and directory an upload needs;
 * without them no upload starts.
 */
package cn.ixdabex.market.model

/**
 * OSS upload credentials; without baseUrl the object's public URL is built by the OSS client.
 */
class StsModel {
    var accessKeyId: String? = null
    var accessKeySecret: String? = null
    var securityToken: String? = null
    var endPoint: String? = null
    var bucketName: String? = null
    var dir: String? = null
    var baseUrl: String? = null
}
