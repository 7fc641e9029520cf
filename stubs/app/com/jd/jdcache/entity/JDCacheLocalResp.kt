// Stand-in for JDCache's local response entities (see JDCache.kt).
package com.jd.jdcache.entity

import android.webkit.WebResourceResponse
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.io.FileInputStream

/**
 * One entry of a resource map: the URL, its kind (html, script, stylesheet, image), the headers to
 * answer with, and the file's name relative to the map's folder.
 */
class JDCacheLocalResp(
    var url: String = "",
    var type: String = "",
    var header: Map<String, String>? = null,
    var filename: String = ""
)

/**
 * A local file ready to answer a request.
 */
class JDCacheFileResp(val mimeType: String, val header: Map<String, String>?, val file: File)

private val mimeTypes = mapOf("html" to "text/html", "script" to "application/javascript", "stylesheet" to "text/css")

/**
 * Null when the file is missing.
 */
fun JDCacheLocalResp.createResponse(dir: String): JDCacheFileResp? {
    val file = File(dir, filename)
    if (!file.isFile) return null
    return JDCacheFileResp(mimeTypes[type] ?: header?.get("Content-Type") ?: "*/*", header, file)
}

fun JDCacheFileResp.createResponse(): WebResourceResponse? = createResponse(mimeType, null, header, file.absolutePath)

fun createResponse(mimeType: String, encoding: String?, header: Map<String, String>?, filePath: String): WebResourceResponse? {
    val file = File(filePath)
    if (!file.isFile) return null
    return WebResourceResponse(mimeType.substringBefore(';'), encoding ?: "utf-8", 200, "OK", header ?: emptyMap(), FileInputStream(file))
}

/**
 * Reads a JSON list of JDCacheLocalResp; null when the text is empty or not such a list.
 */
fun String?.jsonArrayParse(): MutableList<JDCacheLocalResp>? {
    if (isNullOrBlank()) return null
    return try {
        val mapper = ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        mapper.readValue(this, mapper.typeFactory.constructCollectionType(MutableList::class.java, JDCacheLocalResp::class.java))
    } catch (e: Exception) {
        null
    }
}
