package cn.ixdabex.market.model

/**
 * Plain Int codes, not an enum; any other number passes unchecked.
 */
object ROUTER_TYPE {
    const val NONE = 0//无需跳转
    const val URL = 1//跳转url H5页
    const val PRODUCT = 2//跳转商品页
    const val SUPPLIER = 3//跳转店铺
}
