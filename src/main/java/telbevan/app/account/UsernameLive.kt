package telbevan.app.account

/**
 * The live username check's steps: [typed] on each edit, [paused] once the name has rested, and
 * [answered] with the lookup's result. A username is 3 to 20 of `a-z`, `0-9` and `_`.
 */
object UsernameLive {
    private const val MIN = 3
    private const val MAX = 20
    private val ALLOWED = Regex("[a-z0-9_]*")

    /** Whether [name] keeps the username rules. */
    fun valid(name: String): Boolean = name.length in MIN..MAX && ALLOWED.matches(name)

    /**
     * A character outside the rules, or a name past the longest, is [LiveUsername.Invalid] at
     * once; anything else stays quiet while the person types, a name still too short included.
     */
    fun typed(name: String): LiveUsername {
        val trimmed = name.trim()
        return if (trimmed.length > MAX || !ALLOWED.matches(trimmed)) LiveUsername.Invalid else LiveUsername.Quiet
    }

    /** The state for a name that has rested, or null when it is to be looked up. */
    fun paused(name: String): LiveUsername? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> LiveUsername.Quiet
            !valid(trimmed) -> LiveUsername.Invalid
            else -> null
        }
    }

    /**
     * [answer] is the lookup's result, true when the name is free. A failed lookup shows nothing:
     * the submit reports what the directory says.
     */
    fun answered(name: String, answer: Result<Boolean>): LiveUsername {
        val trimmed = name.trim()
        return answer.fold(
            onSuccess = { free -> if (free) LiveUsername.Available(trimmed) else LiveUsername.Taken(trimmed) },
            onFailure = { LiveUsername.Quiet },
        )
    }
}
