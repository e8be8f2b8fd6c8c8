package telbevan.app.rotation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.ledger.LedgerException
import telbevan.app.ledger.LedgerProblem
import telbevan.app.signer.TransactionSigner
import java.util.concurrent.Executor

/**
 * The owner's cancel of a pending rotation, in two steps: a face check hands over a scan token
 * ([checked]), then [cancel] sends the cancel with the owner's signer. No Android types.
 */
class CancelController(
    private val rotation: RotationCancel,
    private val background: Executor,
    private val main: Executor,
    /** Runs on the main thread once a cancel is sent, so the card is read again. */
    private val onChanged: () -> Unit,
) {
    sealed interface State {
        data object Idle : State

        /** The relayer no longer takes the scan token: the face check has to be made again. */
        data object ScanExpired : State

        data object Working : State

        /** The face check passed; [scanToken] lets the relayer take a cancel of [identity]. */
        data class Checked(val identity: String, val scanToken: String) : State

        /** The relayer could not be reached; the same scan token may be tried again. */
        data class RelayerUnavailable(val identity: String, val scanToken: String) : State

        /** The cancel is on chain as [signature]: [landed], or refused with [error]. */
        data class Sent(val error: String?, val landed: Boolean, val signature: String) : State

        /** The hardware signer could not sign. */
        data class Device(val problem: LedgerProblem) : State

        data class Failed(val reason: String) : State
    }

    var state: State by mutableStateOf<State>(State.Idle)
        private set

    /** True while a cancel is on its way. */
    val busy: Boolean get() = state == State.Working

    // Advanced by every call, so a result that arrives after a newer call or a clear is dropped.
    private var generation = 0

    fun checked(identity: String, scanToken: String) {
        ++generation
        state = State.Checked(identity, scanToken)
    }

    fun cancel(identity: String, scanToken: String, signer: TransactionSigner) {
        if (busy) return
        val token = ++generation
        state = State.Working
        background.execute {
            val result = try {
                val sent = rotation.cancel(identity, scanToken, signer)
                State.Sent(sent.error, sent.landed, sent.signature)
            } catch (_: RotationCancel.ScanExpired) {
                State.ScanExpired
            } catch (_: RotationCancel.RelayerUnavailable) {
                State.RelayerUnavailable(identity, scanToken)
            } catch (e: LedgerException) {
                State.Device(e.problem)
            } catch (e: Exception) {
                State.Failed(e.message ?: e.javaClass.simpleName)
            }
            main.execute {
                if (token != generation) return@execute
                state = result
                if (result is State.Sent) onChanged()
            }
        }
    }

    fun clear() {
        ++generation
        state = State.Idle
    }
}
