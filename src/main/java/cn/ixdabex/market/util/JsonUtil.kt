/*
 * All three conversions share one ObjectMapper that is configured once. The two readers print any
 * parse failure and return null, while the writer lets Jackson's exceptions reach the caller.
 */
package cn.ixdabex.market.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

object JsonUtil {
    /**
     * Unknown fields are ignored and nulls are left out, as in HttpUtil.
     */
    private val objectMapper: ObjectMapper = ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)

    /**
     * Null for null or malformed JSON.
     */
    fun <T> fromString(json: String?, clazz: Class<T>): T? {
        if (json == null) return null
        return try {
            objectMapper.readValue(json, clazz)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Unlike fromString, this does not accept null. The element type arrives as a Class, so the
     * list type is built at run time: clazz UpdateModel gives List<UpdateModel>, and bad JSON
     * gives null.
     */
    fun <T> listFromString(json: String, clazz: Class<T>): List<T>? {
        return try {
            objectMapper.readValue(json, objectMapper.typeFactory.constructCollectionType(List::class.java, clazz))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Throws on failure instead of returning null; nulls inside the object are left out, and a
     * null argument gives the text null.
     */
    fun jsonToString(any: Any?): String {
        return objectMapper.writeValueAsString(any)
    }
}
