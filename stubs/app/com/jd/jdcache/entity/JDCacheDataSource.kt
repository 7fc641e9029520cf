// Stand-in for JDCache's data source (see JDCache.kt).
package com.jd.jdcache.entity

/**
 * A folder of offline files; inFileRepo means dir is relative to the file repo.
 */
class JDCacheDataSource(val dir: String, val inFileRepo: Boolean)
