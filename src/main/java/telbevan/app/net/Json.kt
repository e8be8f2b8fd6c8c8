/*
 * Reads and writes JSON text. A recursive-descent reader turns text into maps, lists, strings,
 * booleans, nulls and Doubles. The extension readers pull typed fields out of such a map and throw
 * JsonException when a required field is absent or of the wrong kind. The writer walks the same
 * shapes back into text. The reader keeps one cursor, `at`, which each parsing method moves past
 * what it consumed; parse then checks that only whitespace follows the top-level value.
 */
package telbevan.app.net

/** A required string field, or a thrown [JsonException] naming it. */
fun Map<String, Any?>.requireString(name: String): String =
    this[name] as? String ?: throw JsonException("the response has no string field '$name'")

/** An optional string field: absent or not-a-string is `null`, never a thrown failure. */
fun Map<String, Any?>.optionalString(name: String): String? = this[name] as? String

/** A required number field that is a whole number. */
fun Map<String, Any?>.requireInt(name: String): Int {
    // Parsed numbers are always Doubles, so this cast is the only check; a map built by hand with
    // an Int value fails it.
    val value = this[name] as? Double
        ?: throw JsonException("the response has no numeric field '$name'")
    // For 3.0, floor is 3.0, so it passes; for 3.5, floor is 3.0, so it throws. Infinity equals
    // its own floor and needs the second check. NaN never equals anything, so it throws too.
    if (value != kotlin.math.floor(value) || value.isInfinite())
        throw JsonException("'$name' is not a whole number")
    return value.toInt()
}

/** A required object field. */
fun Map<String, Any?>.requireObject(name: String): Map<String, Any?> =
    this[name] as? Map<String, Any?> ?: throw JsonException("the response has no object field '$name'")

/** A required list-of-objects field. */
fun Map<String, Any?>.objectList(name: String): List<Map<String, Any?>> =
    (this[name] as? List<*>)?.map { it as? Map<String, Any?> ?: throw JsonException("'$name' holds something that is not an object") }
        ?: throw JsonException("the response has no list '$name'")

/** A base-unit amount: a decimal string, or a whole non-negative number below 9e15.
 * Returns null for an absent or malformed value rather than throwing. */
fun Map<String, Any?>.baseUnits(name: String): ULong? = when (val v = this[name]) {
    is String -> v.toULongOrNull()
    is Double -> if (v >= 0 && v == kotlin.math.floor(v) && v < 9e15) v.toLong().toULong() else null
    else -> null
}

/** A response body that is not JSON, or not the JSON a reader expects. */
class JsonException(message: String) : Exception(message)

/**
 * The wire's JSON. [parse] hands objects over as `Map<String, Any?>`, arrays as `List`, and every
 * number as a `Double`, which is the shape the field readers above take.
 */
object Json {
    /**
     * Recurses through write, so any value below the top that has no JSON form throws
     * JsonException partway through.
     */
    fun encode(value: Map<String, Any?>): String = StringBuilder().also { write(it, value) }.toString()

    /** The document in [text], which must be one JSON object. */
    fun parseObject(text: String): Map<String, Any?> =
        parse(text) as? Map<String, Any?> ?: throw JsonException("the response is not a JSON object")

    /**
     * Leading whitespace is skipped inside value(), and trailing whitespace by space(). Anything
     * else left over, as in "{} x", fails with its position.
     */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        if (reader.at < text.length) throw JsonException("text after the JSON value at ${reader.at}")
        return value
    }

    private fun write(out: StringBuilder, value: Any?) {
        when (value) {
            null -> out.append("null")
            is String -> string(out, value)
            is Boolean -> out.append(value)
            // Whole doubles are written without ".0", so a count read as a Double goes back as it came.
            is Double, is Float -> {
                val d = value.toDouble()
                if (!d.isFinite()) throw JsonException("$d has no JSON form")
                // Below 9e15 a whole Double converts to Long exactly. So 42.0 is written as "42",
                // while 2.5 and 1e16 go through Double's own text, "2.5" and "1.0E16", both valid
                // JSON.
                if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 9e15) out.append(d.toLong()) else out.append(d)
            }
            is Number -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                // Keys go out in the map's own iteration order, and each key is turned into a JSON
                // string through toString.
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    string(out, k.toString())
                    out.append(':')
                    write(out, v)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v -> if (i > 0) out.append(','); write(out, v) }
                out.append(']')
            }
            else -> throw JsonException("${value::class.java.simpleName} has no JSON form")
        }
    }

    private fun string(out: StringBuilder, s: String) {
        out.append('"')
        for (c in s) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            // Control characters, and the two line separators a script would read as line ends.
            c < ' ' || c == '\u2028' || c == '\u2029' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private const val HEX = "0123456789abcdefABCDEF"

    /**
     * Each parse method starts with `at` on the value's first character and returns with `at` just
     * past its last.
     */
    private class Reader(val text: String) {
        var at = 0

        fun space() {
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        fun fail(what: String): Nothing = throw JsonException("$what at $at")

        fun value(): Any? {
            space()
            // Empty text, or text that is only whitespace, ends here.
            if (at >= text.length) fail("the text ends where a value was expected")
            // Any other first character goes to number(), which rejects anything that is not a
            // digit or '-'.
            return when (text[at]) {
                '{' -> obj()
                '[' -> array()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        fun word(word: String, value: Any?): Any? {
            if (!text.startsWith(word, at)) fail("no JSON value")
            at += word.length
            return value
        }

        fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            // Steps over the '{' that value() matched.
            at++
            space()
            if (text.getOrNull(at) == '}') { at++; return map }
            while (true) {
                space()
                if (text.getOrNull(at) != '"') fail("a name was expected")
                val name = string()
                space()
                // getOrNull yields null past the end, so truncated text fails with a message
                // instead of an index error; `at` still advances.
                if (text.getOrNull(at++) != ':') fail("':' was expected")
                // With a duplicate name, the later value replaces the earlier one, and the entry
                // keeps its first position in the LinkedHashMap.
                map[name] = value()
                space()
                // A trailing comma, as in {"a":1,}, continues the loop and then fails at '}' with
                // "a name was expected".
                when (text.getOrNull(at++)) {
                    ',' -> continue
                    '}' -> return map
                    else -> fail("',' or '}' was expected")
                }
            }
        }

        fun array(): List<Any?> {
            val list = ArrayList<Any?>()
            at++
            space()
            if (text.getOrNull(at) == ']') { at++; return list }
            while (true) {
                // A trailing comma, as in [1,], sends ']' to value(), which passes it to number(),
                // which fails.
                list.add(value())
                space()
                when (text.getOrNull(at++)) {
                    ',' -> continue
                    ']' -> return list
                    else -> fail("',' or ']' was expected")
                }
            }
        }

        fun string(): String {
            val out = StringBuilder()
            at++
            while (true) {
                if (at >= text.length) fail("an unterminated string")
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    // JSON forbids raw control characters in strings, so a literal tab or newline
                    // inside quotes fails.
                    c < ' ' -> fail("a control character in a string")
                    c != '\\' -> out.append(c)
                    else -> when (text.getOrNull(at++)) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000c')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        // A surrogate pair arrives as two escapes, each appended as it comes.
                        'u' -> {
                            val hex = text.substring(at, minOf(at + 4, text.length))
                            // "00e9" parses to 0xE9 and appends 'é'. Values from 0xD800 to 0xDFFF
                            // append a lone surrogate.
                            out.append(hex.takeIf { it.length == 4 && it.all { d -> d in HEX } }?.toInt(16)?.toChar() ?: fail("a bad \\u escape"))
                            at += 4
                        }
                        else -> fail("a bad escape")
                    }
                }
            }
        }

        fun number(): Double {
            val start = at
            if (text.getOrNull(at) == '-') at++
            val digits = at
            while (at < text.length && text[at].isDigit()) at++
            if (at == digits || (text[digits] == '0' && at - digits > 1)) fail("no JSON value")
            if (text.getOrNull(at) == '.') {
                val fraction = ++at
                while (at < text.length && text[at].isDigit()) at++
                if (at == fraction) fail("a number without fraction digits")
            }
            if (text.getOrNull(at) == 'e' || text.getOrNull(at) == 'E') {
                at++
                if (text.getOrNull(at) == '+' || text.getOrNull(at) == '-') at++
                val exponent = at
                while (at < text.length && text[at].isDigit()) at++
                if (at == exponent) fail("a number without exponent digits")
            }
            // The slice has already been checked against JSON's number grammar before Kotlin
            // converts it, so "-0" becomes -0.0 and "1e2" becomes 100.0.
            return text.substring(start, at).toDouble()
        }
    }
}
