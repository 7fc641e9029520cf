/*
 * Supplies the cache library with the app's user agent, turns logging on, and maps every URL to
 * the same data-source directory; its constants are shared with MyHybirdMatcher.
 */
package cn.ixdabex.market.util.hybird

import cn.ixdabex.market.MyApplication
import com.jd.jdcache.JDCacheLoader
import com.jd.jdcache.JDCacheParamsProvider
import com.jd.jdcache.entity.JDCacheDataSource

class MyHybridParamsProvider() : JDCacheParamsProvider() {
    override fun getUserAgent(url: String?): String = MyApplication.userAgent // 设置UserAgent
    override fun showLog() = true // 是否打印缓存日志

    override fun sourceWithUrl(url: String, loader: JDCacheLoader?): JDCacheDataSource? {
        // 所有地址使用同一个资源目录
        return JDCacheDataSource(CHINA_MARKET_DIR, true)
    }

    companion object{
        /**
         * This is the data-source directory, separate from CUSTOM_CHINA_MARKET_DIR, which the
         * matcher uses.
         */
        const val CHINA_MARKET_DIR = "chinamarket"
        const val VERSION_FILE_NAME = "cma_h5_version.txt"
        const val CUSTOM_CHINA_MARKET_DIR = "customchinamarket"

        /**
         * This index header key holds an absolute expiry in epoch milliseconds, not the max-age
         * seconds.
         */
        const val MAX_AGE = "Expire"
    }
}
