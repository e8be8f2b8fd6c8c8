package telbevan.app.identity

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor

/**
 * The unlocked wallet's identity card as read from the chain. A refresh keeps the last snapshot
 * on screen, and so does a failed one. No Android types.
 */
class IdentityController(
    private val repository: IdentityRepository,
    private val background: Executor,
    private val main: Executor,
    private val store: IdentityStore,
) {
    sealed interface State {
        data object Idle : State

        /** The first read is in flight. */
        data object Loading : State

        data class Ready(val snapshot: IdentitySnapshot, val refreshing: Boolean) : State

        /** The last read failed with [reason]; [snapshot] is the one before it, if any. */
        data class Failed(val reason: String, val snapshot: IdentitySnapshot?) : State
    }

    var state: State by mutableStateOf<State>(State.Idle)
        private set

    // Advanced by every refresh and clear, so a stale result never overwrites a newer one, nor
    // records a card after the account's removal.
    @Volatile
    private var generation = 0

    /** Reads the card that [address] opens, and records it for the background rotation check. */
    fun refresh(address: String) {
        val token = synchronized(this) { ++generation }
        val last = when (val s = state) {
            is State.Ready -> s.snapshot
            is State.Failed -> s.snapshot
            else -> null
        }
        state = if (last != null) State.Ready(last, refreshing = true) else State.Loading
        background.execute {
            val result = try {
                val snapshot = repository.load(address)
                val identity = snapshot.identityAddress
                synchronized(this) {
                    if (token == generation) {
                        if (identity != null) store.write(IdentityStore.Record(address, identity)) else store.clear()
                    }
                }
                State.Ready(snapshot, refreshing = false)
            } catch (e: Exception) {
                State.Failed(e.message ?: e.javaClass.simpleName, last)
            }
            main.execute { if (token == generation) state = result }
        }
    }

    /**
     * Forgets the snapshot, and a refresh in flight records nothing; the stored record stays for
     * the background check. Safe off the main thread.
     */
    fun clear() {
        synchronized(this) { ++generation }
        state = State.Idle
    }
}
