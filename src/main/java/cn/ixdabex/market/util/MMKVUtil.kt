/*
 * Wraps the default MMKV store with typed writes and reads that fall back to defaults. Every
 * access goes through the instance getter, which asks MMKV for its default instance on each call.
 */
package cn.ixdabex.market.util

import com.tencent.mmkv.MMKV

object MMKVUtil {
    val instance: MMKV
        get() = MMKV.defaultMMKV()

    /**
     * A null value removes the key. Types other than String, Int, Boolean and Long match no
     * branch, and nothing is stored.
     */
    fun putData(key: String, value: Any?) {
        when (value) {
            is String -> instance.encode(key, value)
            is Int -> instance.encode(key, value)
            is Boolean -> instance.encode(key, value)
            is Long -> instance.encode(key, value)
            null -> instance.remove(key)
        }
    }

    fun getString(key: String?): String? {
        return getString(key, null)
    }

    fun getString(key: String?, dValue: String?): String? {
        return instance.getString(key, dValue)
    }

    /**
     * A missing key yields 0.
     */
    fun getInt(key: String?): Int {
        return getInt(key, 0)
    }

    fun getInt(key: String?, dv: Int): Int {
        return instance.getInt(key, dv)
    }

    /**
     * A missing key yields false.
     */
    fun getBool(key: String?): Boolean {
        return instance.getBoolean(key, false)
    }

    fun getBool(key: String?, dv: Boolean): Boolean {
        return instance.getBoolean(key, dv)
    }
}
