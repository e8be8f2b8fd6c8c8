package telbevan.app.verify

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.net.PlatformSession
import telbevan.app.signer.TextSigner
import java.util.concurrent.Executor

/**
 * The You tab's donations section: how many donations the account has given, and deleting them
 * all. [state] is Compose state, only set on [main]; the API is asked on [background] with the
 * key's platform session.
 */
class DonationSettings(
    private val api: DonationApi,
    private val session: PlatformSession,
    private val background: Executor,
    private val main: Executor,
) {
    sealed interface State {
        /** Not loaded: a hardware key's section waits until it is asked for. */
        data object Hidden : State
        data object Loading : State
        /** [note] tells what a deletion just did; [confirming] while the deletion is being asked about. */
        data class Ready(
            val donations: Int,
            val note: Note?,
            val failed: Boolean,
            val confirming: Boolean,
            val working: Boolean,
            val erasureDays: Int,
        ) : State
    }

    /** What a deletion did: the pictures are erased, or will be within [Pending.days]. */
    sealed interface Note {
        data object Erased : Note
        data class Pending(val days: Int) : Note
    }

    var state: State by mutableStateOf(State.Hidden)
        private set

    /** Bumped by [clear], so answers for an account that locked meanwhile are dropped. */
    private var generation = 0

    fun load(key: TextSigner) {
        state = State.Loading
        ask(key, api::status) { status ->
            state = State.Ready(status?.donations ?: 0, null, status == null, false, false, status?.erasureDays ?: 0)
        }
    }

    fun askDelete() = update { it.copy(confirming = true) }

    fun keep() = update { it.copy(confirming = false) }

    fun delete(key: TextSigner) {
        val ready = state as? State.Ready ?: return
        state = ready.copy(working = true, failed = false)
        ask(key, api::deleteAll) { note ->
            state = if (note == null) ready.copy(failed = true) else ready.copy(donations = 0, note = note, confirming = false)
        }
    }

    /** Forgets the section, as the account locks. */
    fun clear() {
        generation++
        state = State.Hidden
    }

    private fun update(change: (State.Ready) -> State.Ready) {
        (state as? State.Ready)?.let { state = change(it) }
    }

    /** Runs [call] with [key]'s session on [background]; [then] gets its answer on [main], or null if it failed. */
    private fun <T : Any> ask(key: TextSigner, call: (String) -> T, then: (T?) -> Unit) {
        val at = generation
        background.execute {
            val answer = runCatching { session.signedIn(key, call) }.getOrNull()
            main.execute { if (at == generation) then(answer) }
        }
    }
}
