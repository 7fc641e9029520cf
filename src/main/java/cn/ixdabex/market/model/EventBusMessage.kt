package cn.ixdabex.market.model

/**
 * 消息体格式
 */
data class EventBusMessage(val message: String, val data: Any? = null)
