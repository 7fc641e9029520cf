/*
 * Holds app-wide settings in one object: the server and page addresses, the language (stored
 * through MMKVUtil, "zh" by default) and the oaid and userId, which live in memory only.
 */
package cn.ixdabex.market.constant

import cn.ixdabex.market.util.MMKVUtil

object UserData {
    /**
     * Retrofit's base URL; it must end in "/". Runs and tests point it at a server on this machine.
     */
    var apiUrl = "https://api.shop.example/"

    /**
     * The mall page; the offline package's map covers its files.
     */
    var mainUrl = "https://m.shop.example/index.html"

    /**
     * Kept with MMKV so that the page's choice survives a restart.
     */
    val language: String
        get() = MMKVUtil.getString("LANGUAGE", "zh") ?: "zh"

    var oaid: String? = null

    var userId: String? = null

    /**
     * language reads storage on every access, so the new value applies at once.
     */
    fun updateLanguage(lang: String) {
        MMKVUtil.putData("LANGUAGE", lang)
    }
}
