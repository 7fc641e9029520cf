// Stand-in for the app's backend API (UserData.apiUrl) and for the OSS service that uploads go to,
// neither of which can be had here. A small local server on 127.0.0.1 (okhttp's MockWebServer with
// a dispatcher), compiled with the tests only, that answers from the files of a data folder:
// splash.json, version.json and dictionary.json ({"lang": {"text": "translation"}}), files/ for
// downloads, log.txt for what is reported, and oss/ for uploaded objects. "{server}" in a JSON
// file stands for the server's base URL.
package cn.ixdabex.market.backend

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class Backend(val dataDir: File) : Dispatcher() {
    private val server = MockWebServer()
    private val mapper = ObjectMapper()

    /**
     * The server's address, ending in "/"; known once started.
     */
    lateinit var baseUrl: String
        private set

    fun start(): Backend {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/"
        return this
    }

    val log: File
        get() = File(dataDir, "log.txt")

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val path = url.encodedPath
        return when {
            request.method == "PUT" -> putObject(path.removePrefix("/"), request.body)
            path == "/app/splash" -> ok(readJson("splash.json") ?: mapper.createArrayNode())
            path == "/app/version" -> readJson("version.json")?.let { ok(it) } ?: fail("no version")
            path == "/app/sts" -> url.queryParameter("businessType").let { if (it.isNullOrEmpty()) fail("businessType required") else ok(sts(it)) }
            path == "/app/tracking" -> report("tracking ${request.body.readUtf8()}")
            path == "/app/translate" -> ok(translate(mapper.readTree(request.body.readUtf8())))
            path.startsWith("/logstores/") -> report("ssl $url")
            else -> serveFile(path.removePrefix("/"))
        }
    }

    private fun ok(data: JsonNode?): MockResponse {
        val body = mapper.createObjectNode().put("code", 200).put("msg", "success")
        if (data != null) body.set<JsonNode>("data", data)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(mapper.writeValueAsString(body))
    }

    private fun fail(msg: String): MockResponse = MockResponse().setHeader("Content-Type", "application/json")
        .setBody(mapper.writeValueAsString(mapOf("code" to 500, "msg" to msg)))

    private fun readJson(name: String): JsonNode? {
        val file = File(dataDir, name)
        return if (file.isFile) mapper.readTree(file.readText().replace("{server}", baseUrl)) else null
    }

    private fun report(line: String): MockResponse {
        synchronized(this) { log.appendText(line + "\n") }
        return ok(null)
    }

    /**
     * Credentials for uploading back to this server: the bucket lives under oss/.
     */
    private fun sts(businessType: String): JsonNode = mapper.createObjectNode()
        .put("accessKeyId", "local-key")
        .put("accessKeySecret", "local-secret")
        .put("securityToken", "local-token-$businessType")
        .put("endPoint", baseUrl.removeSuffix("/"))
        .put("bucketName", "market")
        .put("dir", businessType)

    /**
     * Each text looked up in the dictionary of the requested language; an unknown one comes back
     * with a null translation.
     */
    private fun translate(body: JsonNode): JsonNode {
        val lang = body.path("to").asText()
        val dictionary = readJson("dictionary.json")?.path(lang)
        val arr = mapper.createArrayNode()
        body.path("list").forEach { query ->
            val item = arr.addObject().put("query", query.asText()).put("type", lang)
            val translation = dictionary?.get(query.asText())
            if (translation != null) item.put("translation", translation.asText()) else item.putNull("translation")
        }
        return mapper.createObjectNode().set("arr", arr)
    }

    /**
     * The OSS PutObject call, path style (/bucket/key) as the SDK sends it to an IP endpoint.
     */
    private fun putObject(key: String, body: Buffer): MockResponse {
        // Every PUT is stored, with no check of its signature or STS token, whereas OSS refuses a
        // request whose signature does not match.
        val bytes = body.readByteArray()
        val file = File(dataDir, "oss/$key")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        // x-oss-request-id is the body's MD5 here, so equal uploads share one id, whereas OSS
        // gives each request its own.
        val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02X".format(it) }
        return MockResponse().setHeader("ETag", "\"$md5\"").setHeader("x-oss-request-id", md5)
    }

    /**
     * files/ for downloads, oss/ for uploaded objects.
     */
    private fun serveFile(path: String): MockResponse {
        val file = listOf(File(dataDir, "files/$path"), File(dataDir, "oss/$path")).firstOrNull { it.isFile }
            ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Cache-Control", "max-age=600").setBody(Buffer().write(file.readBytes()))
    }
}
