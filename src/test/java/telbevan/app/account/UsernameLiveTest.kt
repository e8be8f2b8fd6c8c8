/*
 * Checks the three steps of live username feedback: typed() flags at once only rules that more
 * typing cannot repair, paused() settles what it can without the server, and answered() turns the
 * server's reply into a state.
 */
package telbevan.app.account

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UsernameLiveTest {
    @Test
    fun typingShowsOnlyABrokenRuleAtOnce() {
        // A space or 21 characters is invalid as soon as typed, while a short name stays quiet
        // since it may still grow.
        assertEquals(LiveUsername.Invalid, UsernameLive.typed("bad name"))
        assertEquals(LiveUsername.Invalid, UsernameLive.typed("a".repeat(21)))
        assertEquals(LiveUsername.Quiet, UsernameLive.typed("al"))
    }

    @Test
    fun aRestedNameIsSettledOrLookedUp() {
        // After a pause, blank input stays quiet and a short name becomes invalid; null means the
        // name needs a lookup.
        assertEquals(LiveUsername.Quiet, UsernameLive.paused(" "))
        assertEquals(LiveUsername.Invalid, UsernameLive.paused("al"))
        assertNull(UsernameLive.paused("alice"))
    }

    @Test
    fun theLookupsAnswerNamesTheTrimmedName() {
        // The name is reported trimmed; a failed lookup shows nothing rather than an error.
        assertEquals(LiveUsername.Available("alice"), UsernameLive.answered(" alice", Result.success(true)))
        assertEquals(LiveUsername.Taken("alice"), UsernameLive.answered("alice", Result.success(false)))
        assertEquals(LiveUsername.Quiet, UsernameLive.answered("alice", Result.failure(java.io.IOException())))
    }
}
