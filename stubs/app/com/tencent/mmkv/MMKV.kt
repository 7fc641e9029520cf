// Stand-in for MMKV (com.tencent.mmkv): the registry serves it, but its native library can't load
// on the JVM. Values are kept in the app's SharedPreferences, so they survive a restart.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

class MMKV private constructor(private val prefs: SharedPreferences) {

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun remove(key: String) {
        prefs.edit().remove(key).commit()
    }

    fun getString(key: String?, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun getInt(key: String?, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun getBoolean(key: String?, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    companion object {
        private var context: Context? = null

        /**
         * Returns the folder where the values live.
         */
        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            // The library returns its own root folder, by default mmkv under the app's files
            // folder, while this path is the SharedPreferences folder.
            return context.applicationContext.dataDir.absolutePath + "/shared_prefs"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV {
            val ctx = context ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(ctx.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
        }
    }
}
