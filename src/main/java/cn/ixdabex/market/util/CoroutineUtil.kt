/*
 * Launches blocks on a shared scope with an optional delay, choosing the dispatcher per call; all
 * work can be cancelled together.
 */
package cn.ixdabex.market.util

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CoroutineUtil {
    /**
     * Supervisor job: one failing block does not cancel the others.
     */
    private val job: CompletableJob = SupervisorJob()
    private val coroutineScope = CoroutineScope(job + Dispatchers.Default)

    fun runDefault(delayTime: Long = 0L, block: suspend CoroutineScope.() -> Unit): Job {
        return run(delayTime, Dispatchers.Default, block)
    }

    fun runMain(delayTime: Long = 0L, block: suspend CoroutineScope.() -> Unit): Job {
        return run(delayTime, Dispatchers.Main, block)
    }

    fun runIO(delayTime: Long = 0L, block: suspend CoroutineScope.() -> Unit): Job {
        return run(delayTime, Dispatchers.IO, block)
    }

    fun run(
        delayTime: Long = 0L,
        c: CoroutineContext,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        return coroutineScope.launch(c) {
            // Zero or negative delay runs the block at once.
            if (delayTime > 0) {
                delay(delayTime)
            }
            block()
        }
    }

    fun cancelAll() {
        // Permanent: the scope's job stays cancelled, so blocks launched afterwards are cancelled
        // before running.
        job.cancel()
    }
}
