package telbevan.app.account

/** What the username box shows while a name is typed, before anything is submitted. */
sealed interface LiveUsername {
    /** Nothing to show: the box is empty, or the name still waits for its lookup. */
    data object Quiet : LiveUsername

    data object Checking : LiveUsername

    /** The name breaks the username rules, so it is never looked up. */
    data object Invalid : LiveUsername

    data class Available(val name: String) : LiveUsername

    data class Taken(val name: String) : LiveUsername
}
