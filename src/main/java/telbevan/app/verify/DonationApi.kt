package telbevan.app.verify

/** The Telbevan API's data donations: what a check may offer to give, and what was given. */
interface DonationApi
