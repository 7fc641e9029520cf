/*
 * Broadcasts EventBusMessage values through one shared flow: both post overloads emit into it, and
 * each subscribe call collects it in the caller's scope.
 */
package cn.ixdabex.market.util.eventbus

import cn.ixdabex.market.model.EventBusMessage
import cn.ixdabex.market.util.CoroutineUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

object EventBus {
    /**
     * With no replay, events emitted while nothing is subscribed are lost, and late subscribers
     * never see earlier events.
     */
    private val eventFlow = MutableSharedFlow<EventBusMessage>()

    suspend fun post(event: EventBusMessage) {
        eventFlow.emit(event)
    }

    fun post(msg: String, data: Any? = null) {
        // Callers outside a coroutine use this overload, so the suspending emit is wrapped in
        // CoroutineUtil.runMain.
        CoroutineUtil.runMain {
            eventFlow.emit(EventBusMessage(msg, data))
        }
    }

    fun subscribe(
        scope: CoroutineScope,
        onEvent: (EventBusMessage) -> Unit
    ) {
        // Collection keeps running until the given scope is cancelled.
        eventFlow.onEach { event ->
            onEvent(event)  // 直接调用 onEvent
        }.launchIn(scope)
    }
}
