package telbevan.app.net

import kotlin.text.toULongOrNull

/** A required string field, or a thrown [JsonException] naming it. */
fun Map<String, Any?>.requireString(name: String): String =
    this[name] as? String ?: throw JsonException("the response has no string field '$name'")

/** An optional string field: absent or not-a-string is `null`, never a thrown failure. */
fun Map<String, Any?>.optionalString(name: String): String? = this[name] as? String

/** A required number field that is a whole number. */
fun Map<String, Any?>.requireInt(name: String): Int {
    // Only a Double is accepted, so a number the parser hands over as any other type is reported
    // as missing.
    val value = this[name] as? Double
        ?: throw JsonException("the response has no numeric field '$name'")
    // NaN fails the floor comparison because NaN never equals itself, but infinity equals its own
    // floor and needs the explicit check.
    if (value != kotlin.math.floor(value) || value.isInfinite())
        throw JsonException("'$name' is not a whole number")
    // Outside Int range the conversion saturates, so 3e9 becomes Int.MAX_VALUE.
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
