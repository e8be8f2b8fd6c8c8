package telbevan.app.verify

import java.net.URI
import java.net.URISyntaxException

/**
 * A check that another device handed over, by a link or a QR code: `https://<server>/handoff/<token>`.
 * [serverName] is the server that asked, for the person to recognise.
 */
class CheckHandoff(val token: String, val serverName: String) {
    companion object {
        /** The handoff in [link], or null when it is none. */
        fun parse(link: String?): CheckHandoff? {
            val uri = try {
                URI(link ?: return null)
            } catch (e: URISyntaxException) {
                return null
            }
            val host = uri.host ?: return null
            val parts = uri.path?.trim('/')?.split('/') ?: return null
            if (uri.scheme != "https" || parts.size != 2 || parts[0] != "handoff" || parts[1].isEmpty()) return null
            return CheckHandoff(parts[1], host)
        }
    }
}

/** What a handed-over check is for, and the card or username it is about, if any. */
class HandoffPurpose(val purpose: Purpose, val targetUsername: String?, val targetIdentity: String?)
