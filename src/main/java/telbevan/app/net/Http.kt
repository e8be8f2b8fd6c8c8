package telbevan.app.net

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * JSON requests to the Telbevan API under the active network's `apiBase`. A session, where one is
 * given, is the `name=value` cookie pair the API set, sent back as the `Cookie` header.
 *
 * @throws ApiException.Rejected for any non-2xx answer, [JsonException] for a body that is not a
 *   JSON object, [IOException] when the API cannot be reached.
 */
class Http {
    /** An answer whose cookies matter as well as its body. */
    class Response(val body: Map<String, Any?>, val setCookies: List<String>)

    fun getJson(path: String): Map<String, Any?> = call("GET", path, null, null).body

    fun postJson(path: String, body: Map<String, Any?>): Map<String, Any?> = call("POST", path, body, null).body

    fun getJsonWithSession(path: String, session: String): Response = call("GET", path, null, session)

    fun postJsonWithSession(path: String, body: Map<String, Any?>, session: String): Response =
        call("POST", path, body, session)

    fun call(method: String, path: String, body: Map<String, Any?>?, session: String?): Response {
        val headers = if (session != null) mapOf("Cookie" to session) else emptyMap()
        val answer = exchange(method, Endpoints(ActiveNetwork.config.apiBase).url(path), body?.let(Json::encode), headers)
        if (answer.status !in 200..299) throw ApiException.Rejected(answer.status)
        // A 204 and other empty answers read as an empty object.
        val parsed = if (answer.body.isBlank()) emptyMap() else Json.parseObject(answer.body)
        return Response(parsed, answer.header("Set-Cookie"))
    }

    /** One raw HTTP answer. */
    class Answer(val status: Int, val body: String, private val headers: Map<String?, List<String>>) {
        fun header(name: String): List<String> =
            headers.entries.filter { it.key.equals(name, ignoreCase = true) }.flatMap { it.value }
    }

    companion object {
        private const val TIMEOUT_MS = 15_000

        /** Sends [body] (JSON text, if any) to [url] and reads the answer, whatever its status. */
        @Throws(IOException::class)
        fun exchange(method: String, url: String, body: String?, headers: Map<String, String>): Answer {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = TIMEOUT_MS
                connection.readTimeout = TIMEOUT_MS
                connection.setRequestProperty("Accept", "application/json")
                headers.forEach(connection::setRequestProperty)
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val status = connection.responseCode
                // A refusal's body comes on the error stream, which is null when the body is empty.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                return Answer(status, text, connection.headerFields)
            } finally {
                connection.disconnect()
            }
        }
    }
}
