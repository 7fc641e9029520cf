// Stand-in for JDCache's matcher base class (see com/jd/jdcache/JDCache.kt).
package com.jd.jdcache.match.base

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse

/**
 * Answers a page's requests from somewhere local; a loader prepares it with the page's url.
 */
abstract class JDCacheResourceMatcher {
    abstract val name: String

    open fun prepare(url: String) {}

    abstract fun match(request: WebResourceRequest): WebResourceResponse?

    open fun onDestroy() {}
}
