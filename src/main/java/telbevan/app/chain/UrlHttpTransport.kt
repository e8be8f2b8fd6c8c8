package telbevan.app.chain

import telbevan.app.net.ApiException
import telbevan.app.net.Http
import java.io.IOException

/** Posts JSON-RPC text over java.net's URL connection. */
class UrlHttpTransport {
    /** The answer's text; a non-2xx answer throws [ApiException.Rejected]. */
    @Throws(IOException::class, ApiException.Rejected::class)
    fun post(url: String, json: String): String {
        val answer = Http.exchange("POST", url, json, emptyMap())
        if (answer.status !in 200..299) throw ApiException.Rejected(answer.status)
        return answer.body
    }
}
