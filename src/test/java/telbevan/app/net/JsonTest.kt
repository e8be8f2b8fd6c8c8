/*
 * Checks Json.parseObject and Json.encode. Numbers parse as doubles, and escapes decode, surrogate
 * pairs included. Whole doubles encode without a fraction, and control and line-separator
 * characters encode as escapes. Any input that is not exactly one object throws JsonException.
 */
package telbevan.app.net

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class JsonTest {
    @Test
    fun parsesObjectsListsAndEveryNumberAsADouble() {
        val map = Json.parseObject(""" { "n": 12, "f": -2.5e1, "l": [true, null, "x"], "o": {"s": "\u00e9\ud83d\ude00\n\"/"} } """)
        assertEquals(12.0, map["n"])
        // requireInt accepts the whole double 12.0.
        assertEquals(12, map.requireInt("n"))
        assertEquals(-25.0, map["f"])
        assertEquals(listOf(true, null, "x"), map["l"])
        assertEquals("é😀\n\"/", map.requireObject("o").requireString("s"))
    }

    @Test
    fun encodesWholeNumbersPlainlyAndEscapesWhatAStringCannotHold() {
        // 4.0 must come out as 4, and the string holds a real U+0001 and U+2028, which must be
        // written as escapes.
        val text = Json.encode(mapOf("i" to 3, "d" to 4.0, "h" to 0.5, "s" to "a\"b\\c\u0001\u2028", "l" to listOf(null, false)))
        assertEquals("""{"i":3,"d":4,"h":0.5,"s":"a\"b\\c\u0001\u2028","l":[null,false]}""", text)
        assertEquals("a\"b\\c\u0001\u2028", Json.parseObject(text)["s"])
    }

    @Test
    fun refusesWhatIsNotOneJsonObject() {
        for (bad in listOf("""{"a":1} x""", """{"a":"open""", """{"a":01}""", """{"a":tru}""", """{"a":1,}""", "[1]", """{"a":"\u12"}""")) {
            assertThrows(bad, JsonException::class.java) { Json.parseObject(bad) }
        }
    }
}
