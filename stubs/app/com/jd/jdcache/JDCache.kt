// Stand-in for JDCache (com.jd.jdcache), JD's hybrid offline-cache library, which no registry
// serves: only what this app calls, written from its callers.
package com.jd.jdcache

import android.app.Application
import com.jd.jdcache.match.base.JDCacheResourceMatcher
import com.jd.jdcache.match.impl.MapResourceMatcher
import com.jd.jdcache.service.base.JDCacheFileRepoDelegate
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object JDCache {
    internal var paramsProvider: JDCacheParamsProvider? = null
        private set

    private var fileRepo: JDCacheFileRepoDelegate? = null

    private val matcherClasses = linkedSetOf<Class<out JDCacheResourceMatcher>>(MapResourceMatcher::class.java)

    private val loaders = ConcurrentHashMap<String, JDCacheLoader>()

    /**
     * Registers the services; the file repo lives under the app's files.
     */
    fun init(application: Application) {
        fileRepo = JDCacheFileRepoDelegate(application, File(application.filesDir, "jdcache"))
    }

    fun setParamsProvider(provider: JDCacheParamsProvider) {
        paramsProvider = provider
    }

    /**
     * Each loader made with createDefaultResourceMatcherList gets a new instance of this class.
     */
    fun registerDefaultResourceMatcher(clazz: Class<out JDCacheResourceMatcher>) {
        matcherClasses.add(clazz)
    }

    fun createDefaultResourceMatcherList(): List<JDCacheResourceMatcher> {
        return matcherClasses.map { it.getDeclaredConstructor().newInstance() }
    }

    /**
     * Null until init has registered the service.
     */
    fun <T> getService(clazz: Class<T>): T? {
        return if (clazz == JDCacheFileRepoDelegate::class.java) clazz.cast(fileRepo) else null
    }

    fun getLoader(key: String?): JDCacheLoader? {
        return if (key == null) null else loaders[key]
    }

    internal fun addLoader(loader: JDCacheLoader) {
        loaders[loader.key] = loader
    }

    internal fun removeLoader(loader: JDCacheLoader) {
        loaders.remove(loader.key)
    }

    internal fun log(msg: String) {
        if (paramsProvider?.showLog() == true) android.util.Log.d("JDCache", msg)
    }

    internal val repoDir: File?
        get() = fileRepo?.rootDir
}
