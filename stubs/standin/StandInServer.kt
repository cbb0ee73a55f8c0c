// Stand-in for the licence server and the upload server, which can't be reached from here: one
// HTTP server on 127.0.0.1 that refuses every licence request (HTTP 403) and receives the upload
// worker's multipart POST, stores the file and answers UploadSuccessResponse JSON. Point the SDK
// at it with System.setProperty("sdk.server.url", server.url).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

class StandInServer(private val uploadDir: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    /** When true, uploads are answered with HTTP 500 and nothing is stored. */
    @Volatile var failUploads = false
    /** The text fields of the last upload, by name, and the number of upload requests. */
    val fields = HashMap<String, String>()
    @Volatile var uploads = 0

    init {
        server.createContext("/licence") { reply(it, 403, """{"message":"licence refused"}""") }
        server.createContext("/upload") { upload(it) }
        server.start()
    }

    private fun upload(exchange: HttpExchange) {
        uploads++
        if (failUploads) return reply(exchange, 500, """{"message":"server error"}""")
        val boundary = "--" + exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = exchange.requestBody.readBytes()
        val text = String(body, Charsets.ISO_8859_1) // one char a byte, so indexes are byte offsets
        var stored: File? = null
        for (part in text.split(boundary).drop(1).dropLast(1)) {
            val headers = part.substringBefore("\r\n\r\n")
            val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)!!.groupValues[1]
            val fileName = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (fileName == null) {
                fields[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            } else {
                stored = File(uploadDir, fileName).apply { writeBytes(content.toByteArray(Charsets.ISO_8859_1)) }
            }
        }
        val file = stored ?: return reply(exchange, 400, """{"message":"no file"}""")
        reply(exchange, 200, """{"status":200,"message":"stored ${file.name} (${file.length()} bytes)",""" +
                """"data":{"userId":"${fields["userId"]}","useCase":"${fields["useCase"]}"}}""")
    }

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
