/*
 * Splash data: an image link, a show duration and a route whose type stays ROUTER_TYPE.NONE unless
 * the data sets it.
 */
package cn.ixdabex.market.model

class SplashModel {
    var imgUrl: String? = null
    var routerType: Int = ROUTER_TYPE.NONE
    var routerUrl: String? = null
    var bindId: String? = null
    var showDuration: Int = 0 // 秒
}
