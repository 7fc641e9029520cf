// Stand-in for JDCache's offline-package matcher (see com/jd/jdcache/JDCache.kt).
package com.jd.jdcache.match.impl

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.jd.jdcache.JDCache
import com.jd.jdcache.JDCacheConstant
import com.jd.jdcache.entity.JDCacheLocalResp
import com.jd.jdcache.entity.createResponse
import com.jd.jdcache.entity.jsonArrayParse
import com.jd.jdcache.match.base.JDCacheResourceMatcher
import com.jd.jdcache.util.UrlHelper.urlToKey
import com.jd.jdcache.util.getString
import com.jd.jdcache.util.useful
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves the files of an offline package: its map.json lists JDCacheLocalResp entries, found in
 * the folder that the params provider gives for the page's url.
 */
class MapResourceMatcher : JDCacheResourceMatcher() {
    interface OnMapLoadListener {
        fun onMapLoadFinish()
    }

    override val name: String
        get() = "MapResourceMatcher"

    private var listener: OnMapLoadListener? = null
    private var dir: File? = null
    private var map: Map<String, JDCacheLocalResp>? = null
    private var loadJob: Job? = null

    fun setOnMapLoadListener(listener: OnMapLoadListener) {
        this.listener = listener
    }

    /**
     * Reads the map off the main thread, then tells the listener on the main thread, read or not.
     */
    override fun prepare(url: String) {
        loadJob = JDCacheConstant.applicationScope.launch(JDCacheConstant.ioDispatcher) {
            val source = JDCache.paramsProvider?.sourceWithUrl(url, null)
            val folder = when {
                source == null -> null
                source.inFileRepo -> JDCache.repoDir?.let { File(it, source.dir) }
                else -> File(source.dir)
            }
            dir = folder
            map = folder?.let { File(it, MAP_FILE).getString().jsonArrayParse() }?.useful()
                ?.mapNotNull { entry -> entry.url.urlToKey()?.let { it to entry } }?.toMap()
            JDCache.log("map for $url: ${map?.size ?: 0} entries in $folder")
            withContext(JDCacheConstant.mainDispatcher) {
                listener?.onMapLoadFinish()
            }
        }
    }

    override fun match(request: WebResourceRequest): WebResourceResponse? {
        val folder = dir ?: return null
        val entry = map?.get(request.url.urlToKey() ?: return null) ?: return null
        return entry.createResponse(folder.path)?.createResponse()
    }

    override fun onDestroy() {
        loadJob?.cancel()
    }

    companion object {
        const val MAP_FILE = "map.json"
    }
}
