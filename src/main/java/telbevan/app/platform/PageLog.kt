package telbevan.app.platform

/**
 * The lines a platform page leaves in the log. A release build keeps only errors and warnings,
 * and never a URL's query or fragment, where tokens travel.
 */
object PageLog {
    enum class Level { ERROR, WARNING, DEBUG, TIP, LOG }

    fun logs(level: Level, debuggable: Boolean): Boolean =
        debuggable || level == Level.ERROR || level == Level.WARNING

    fun console(level: Level, sourceId: String?, line: Int, msg: String?, debuggable: Boolean): String {
        val text = msg.orEmpty().let { if (debuggable) it else redact(it).take(MAX_MESSAGE) }
        return "console ${level.name.lowercase()} at ${bare(sourceId.orEmpty())}:$line: $text"
    }

    fun loadFailed(mainFrame: Boolean, code: Int, desc: String?, url: String): String =
        "${frame(mainFrame)} failed to load ($code ${desc.orEmpty()}): ${bare(url)}"

    fun httpError(mainFrame: Boolean, status: Int, url: String): String =
        "${frame(mainFrame)} got HTTP $status: ${bare(url)}"

    private fun frame(mainFrame: Boolean) = if (mainFrame) "page" else "subresource"

    private fun bare(url: String) = url.substringBefore('#').substringBefore('?')

    /** Every URL in [text] without its query and fragment. */
    private fun redact(text: String) = URL.replace(text) { bare(it.value) }

    private val URL = Regex("""\b[a-zA-Z][a-zA-Z0-9+.-]*://\S+""")
    private const val MAX_MESSAGE = 300
}
