// Stand-in for JDCache's file repository service (see com/jd/jdcache/JDCache.kt).
package com.jd.jdcache.service.base

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

sealed class FileState {
    class Complete(val file: File) : FileState()
    class Error(val throwable: Throwable) : FileState()
}

/**
 * Keeps offline files in rootDir, under folders relative to it.
 */
class JDCacheFileRepoDelegate(private val context: Context, val rootDir: File) {

    fun deleteRelativeFile(relativePath: String): Boolean {
        return File(rootDir, relativePath).deleteRecursively()
    }

    /**
     * Copies the assets folder assetDir, with its subfolders, into destDir of the repo.
     */
    suspend fun saveFileFromAsset(assetDir: String, destDir: String): FileState = withContext(Dispatchers.IO) {
        val dest = File(rootDir, destDir)
        try {
            copyAsset(assetDir, dest)
            FileState.Complete(dest)
        } catch (e: Exception) {
            FileState.Error(e)
        }
    }

    private fun copyAsset(path: String, dest: File) {
        val children = context.assets.list(path)
        if (children.isNullOrEmpty()) {
            dest.parentFile?.mkdirs()
            context.assets.open(path).use { input -> dest.outputStream().use { input.copyTo(it) } }
        } else {
            dest.mkdirs()
            children.forEach { copyAsset("$path/$it", File(dest, it)) }
        }
    }
}
