package telbevan.app.platform

/** What a check that a platform page hands to the app is for. */
enum class CheckPurpose { VERIFY, ENROLL, RECOVER }
