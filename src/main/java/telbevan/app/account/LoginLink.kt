package telbevan.app.account

import android.net.Uri
import telbevan.app.net.ActiveNetwork

/**
 * A link from the platform that asks the app to log in to [username]'s account:
 * `<platformOrigin>/login?username=<name>`.
 */
data class LoginLink(val username: String) {
    companion object {
        const val PATH = "/login"

        /** The link in [data], or null for any other link, another origin's included. */
        fun parse(data: String?): LoginLink? {
            val uri = Uri.parse(data ?: return null)
            val origin = Uri.parse(ActiveNetwork.config.platformOrigin)
            if (uri.scheme != origin.scheme || uri.encodedAuthority != origin.encodedAuthority) return null
            if (uri.path != PATH) return null
            val username = uri.getQueryParameter("username") ?: return null
            return if (UsernameLive.valid(username)) LoginLink(username) else null
        }
    }
}
