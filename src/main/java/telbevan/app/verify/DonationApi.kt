package telbevan.app.verify

/**
 * The Telbevan API's data donations: what a check may offer to give, and what was given. Each call
 * carries the `name=value` cookie of the donor's platform [session]. Blocking calls: run them off
 * the main thread.
 */
interface DonationApi {
    /** The donation terms on offer to [session]'s card, and how many donations it has given. */
    fun status(session: String): DonationStatus

    /**
     * Gives the pictures of the passed check [checkId] under the terms [consentVersion].
     *
     * @throws telbevan.app.net.ApiException.Rejected 426 when the terms changed, 403 when the check
     *   is another card's, 410 once its pictures are no longer kept.
     */
    fun donate(checkId: String, consentVersion: String, attributes: DonationAttributes?, session: String)

    /** Lets go of the pictures that the passed check [checkId] held for a donation. */
    fun retract(checkId: String, session: String)

    /** Deletes every donation of [session]'s card; says whether they are erased or when they will be. */
    fun deleteAll(session: String): DonationSettings.Note
}

/** What a donor may add to the pictures: a skin [tone] from 1 to 10 and an [ageBand] of [AGE_BANDS]. */
data class DonationAttributes(val tone: Int?, val ageBand: String?) {
    companion object {
        val AGE_BANDS = listOf("18-24", "25-34", "35-44", "45-54", "55-64", "65+")
    }
}
