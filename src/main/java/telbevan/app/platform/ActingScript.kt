package telbevan.app.platform

/**
 * Tells platform pages which group the person acts as (`window.telbevanActing`, null for
 * oneself): a script each document runs at its start, and one that changes a loaded document,
 * which also hears a `telbevanacting` event.
 */
object ActingScript {
    fun documentStart(acting: String?, origin: String): String =
        "(function(){if(location.origin!==${quote(origin)})return;" +
            "window.telbevanActing=${quote(acting)};})();"

    fun change(acting: String?, origin: String): String =
        "(function(){if(location.origin!==${quote(origin)})return;" +
            "window.telbevanActing=${quote(acting)};" +
            "window.dispatchEvent(new CustomEvent('telbevanacting',{detail:window.telbevanActing}));})();"

    /** [text] as a JavaScript string literal that cannot end the script early. */
    private fun quote(text: String?): String {
        if (text == null) return "null"
        return buildString {
            append('"')
            for (ch in text) {
                if (ch == '"' || ch == '\\' || ch == '<' || ch.code < 0x20 || ch == '\u2028' || ch == '\u2029') {
                    append("\\u%04x".format(ch.code))
                } else append(ch)
            }
            append('"')
        }
    }
}
