package telbevan.app.push

import telbevan.app.net.Json
import telbevan.app.net.JsonException
import telbevan.app.net.optionalString

/**
 * One push as the server sends it, once the connector has decrypted it: a JSON object with the
 * item's [kind] (as [PushKinds] names kinds) and, optionally, the platform [path] it is about.
 */
class PushPayload(val kind: String, val path: String?) {
    companion object {
        /**
         * Null when [content] is not such an object. A path that [safePath] refuses is dropped,
         * so the notification still shows and its tap opens the You tab.
         */
        fun parse(content: ByteArray, safePath: (String) -> String?): PushPayload? {
            val json = try {
                Json.parseObject(String(content, Charsets.UTF_8))
            } catch (e: JsonException) {
                return null
            }
            val kind = json.optionalString("kind") ?: return null
            return PushPayload(kind, json.optionalString("path")?.let(safePath))
        }
    }
}
