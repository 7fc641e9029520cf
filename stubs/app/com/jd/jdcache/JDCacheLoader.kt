// Stand-in for JDCache's loader (see JDCache.kt).
package com.jd.jdcache

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.jd.jdcache.match.base.JDCacheResourceMatcher
import java.util.UUID

/**
 * Serves one page's requests from its matchers, in their order; found again by key.
 */
class JDCacheLoader(
    val url: String,
    private val matcherList: List<JDCacheResourceMatcher> = JDCache.createDefaultResourceMatcherList()
) {
    val key: String = UUID.randomUUID().toString()

    /**
     * Whether the page's HTML is fetched before the WebView asks for it: this stand-in never
     * fetches ahead, as with false.
     */
    fun setPreloadHtml(preload: Boolean) {}

    fun init() {
        JDCache.addLoader(this)
        matcherList.forEach { it.prepare(url) }
    }

    /**
     * The first matcher's answer, or null to let the WebView load the request itself.
     */
    fun onRequest(request: WebResourceRequest): WebResourceResponse? {
        for (matcher in matcherList) {
            val response = matcher.match(request)
            if (response != null) {
                JDCache.log("${matcher.name} answered ${request.url}")
                return response
            }
        }
        return null
    }

    fun destroy() {
        matcherList.forEach { it.onDestroy() }
        JDCache.removeLoader(this)
    }
}
