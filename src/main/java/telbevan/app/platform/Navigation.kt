package telbevan.app.platform

/** Where a main-frame navigation of a platform page may go; [PlatformOrigin.navigation] decides. */
enum class Navigation {
    /** On the platform origin: the page navigates in place. */
    STAY,

    /** A web page elsewhere: opened in the browser. */
    BROWSER,

    /** A link another app handles (mail, phone, messages, maps). */
    HAND_OFF,

    /** Goes nowhere: a scheme that could reach the device or run script. */
    BLOCK,
}
