// Stand-in for JDCache's params provider (see JDCache.kt).
package com.jd.jdcache

import com.jd.jdcache.entity.JDCacheDataSource

abstract class JDCacheParamsProvider {
    open fun getUserAgent(url: String?): String? = null

    open fun showLog(): Boolean = false

    /**
     * Where the offline files for url live; null when there are none.
     */
    open fun sourceWithUrl(url: String, loader: JDCacheLoader?): JDCacheDataSource? = null
}
