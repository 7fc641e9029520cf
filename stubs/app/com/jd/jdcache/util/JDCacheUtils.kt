// Stand-in for JDCache's utilities (see com/jd/jdcache/JDCache.kt).
package com.jd.jdcache.util

import android.net.Uri
import com.jd.jdcache.entity.JDCacheLocalResp
import java.io.File
import kotlinx.coroutines.Job

/**
 * The file's text, or null when it can't be read.
 */
fun File.getString(): String? = try {
    if (isFile) readText() else null
} catch (e: Exception) {
    null
}

/**
 * The entries that name both a URL and a file.
 */
fun List<JDCacheLocalResp>.useful(): List<JDCacheLocalResp> = filter { it.url.isNotBlank() && it.filename.isNotBlank() }

interface ICancellable {
    fun cancel()
}

class CancellableJob(private val job: Job) : ICancellable {
    override fun cancel() {
        job.cancel()
    }
}

object UrlHelper {
    /**
     * Host and path without scheme, query or fragment, so http and https share one key; null
     * without a host.
     */
    fun Uri.urlToKey(): String? {
        val host = host ?: return null
        return host + (path ?: "")
    }

    fun String.urlToKey(): String? = Uri.parse(this).urlToKey()
}
