/*
 * Holds shared coroutine settings and read buffer sizes. The lazily built application scope uses a
 * SupervisorJob, so one failed child does not cancel the others. The IO and immediate main
 * dispatchers are held alongside it.
 */
package com.jd.jdcache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob

object JDCacheConstant {

    internal val applicationScope: CoroutineScope by lazy { CoroutineScope( SupervisorJob()) }

    internal val ioDispatcher: CoroutineDispatcher by lazy { Dispatchers.IO }

    internal val mainDispatcher: MainCoroutineDispatcher by lazy { Dispatchers.Main.immediate }

    const val NET_READ_BUFFER_SIZE = 10 * 1024
    const val LOCAL_READ_BUFFER_SIZE = 2 * 1024





}
