package cn.ixdabex.market.model

/**
 * 支付、充值 返回内容
 */
class PayContentModel {
    /**
     * Both fields stay null unless set, so callers must check.
     */
    var merOrderId: String? = null // 订单编号
    var returnUrl: String? = null // 静默打开支付界面的地址
}
