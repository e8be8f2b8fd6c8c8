package telbevan.app

/** Whether the app may post notifications, and the way to ask for it. */
interface NotificationPermission {
    fun granted(): Boolean

    /** Shows the system's question; [granted] reflects the answer once it is given. */
    fun request()
}
