package telbevan.app.verify

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService

/**
 * A recovery this device opened and has still to finish: the card's rotation to the new key waits
 * out its delay on chain, then [finish] asks the backend to complete it. [state] is Compose state,
 * set on [main]; [onChanged] runs once a recovery has finished.
 */
class PendingRecovery(
    private val recovery: Recovery,
    private val store: RecoveryStore,
    private val background: ExecutorService,
    private val main: Executor,
    private val onChanged: () -> Unit,
) {
    sealed interface State {
        /** [effectiveAt] is in epoch seconds, when known. */
        data class Waiting(val effectiveAt: Long?, val identity: String, val problem: String?, val working: Boolean) :
            State

        data object Finished : State

        data object None : State
    }

    var state: State by mutableStateOf(State.None)
        private set

    /** Shows the recovery pending for the unlocked [address], if any. */
    fun load(address: String) {
        background.execute {
            val pending = store.pendingFor(address)
            main.execute {
                state = pending?.let { State.Waiting(it.effectiveAt, it.identity, null, false) } ?: State.None
            }
        }
    }

    /** The unlocked key now opens [identity]: a recovery of that card is over. */
    fun settled(identity: String) {
        val waiting = state as? State.Waiting ?: return
        if (waiting.identity != identity || waiting.working) return
        background.execute { store.clear() }
        state = State.Finished
    }

    fun finish() {
        val waiting = state as? State.Waiting ?: return
        if (waiting.working) return
        state = waiting.copy(problem = null, working = true)
        background.execute {
            val outcome = runCatching { recovery.finalize(waiting.identity) }.onSuccess { store.clear() }
            main.execute {
                outcome.fold(
                    onSuccess = {
                        state = State.Finished
                        onChanged()
                    },
                    onFailure = { state = waiting.copy(problem = it.message ?: it.javaClass.simpleName) },
                )
            }
        }
    }
}
