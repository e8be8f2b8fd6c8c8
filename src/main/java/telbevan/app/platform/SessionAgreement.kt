package telbevan.app.platform

/** Whether a page's session belongs to the account that is unlocked. */
enum class Agreement { SAME, DIFFERENT, UNKNOWN }

object SessionAgreement {
    /**
     * [unlocked] is the unlocked account's address, [identity] its identity's, [known] whether
     * the identity has been read at all. A page signed in as neither is DIFFERENT; a page that
     * has not reported, is signed out, or names a wallet that an unread identity may own is
     * UNKNOWN.
     */
    fun compare(unlocked: String, identity: String?, known: Boolean, page: PageSession?): Agreement {
        val wallet = page?.takeIf { it.signedIn }?.wallet ?: return Agreement.UNKNOWN
        return when {
            wallet == unlocked || (identity != null && wallet == identity) -> Agreement.SAME
            !known -> Agreement.UNKNOWN
            else -> Agreement.DIFFERENT
        }
    }
}
