package telbevan.app.you

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.signer.TextSigner
import java.util.concurrent.Executor

/**
 * Whom the platform's pages act for: the wallet itself (null) or one of the groups it belongs to.
 * Calls run on [background], answers land on [main]; an answer to a call made before [clear] is
 * dropped.
 */
class ActingController(
    private val api: HttpYouApi,
    private val gate: SessionGate,
    private val background: Executor,
    private val main: Executor,
) {
    /** The acted group's address, or null when acting as the wallet. */
    var acting: String? by mutableStateOf(null)
        private set

    var groups: Load<List<HttpYouApi.Group>> by mutableStateOf(Load.Idle)
        private set

    /** Told of every switch, so the pages act for the same one. */
    var onChange: ((group: String?) -> Unit)? = null

    /** Whether the wallet is a member of the group at this address, as far as the list read says. */
    val memberOf: (address: String) -> Boolean = { address ->
        (groups as? Load.Ready)?.value?.any { it.address == address } == true
    }

    private var generation = 0

    /** The acted group's name, null when acting as the wallet or the group has none. */
    fun actingName(): String? = acting?.let { a -> (groups as? Load.Ready)?.value?.firstOrNull { it.address == a }?.name }

    fun set(group: String?) {
        if (group == acting) return
        acting = group
        onChange?.invoke(group)
    }

    /** Reads the groups the wallet belongs to. */
    fun load(signer: TextSigner) {
        val token = generation
        groups = Load.Loading
        background.execute {
            val result = gate.load(signer, false) { api.groups(it) }
            main.execute { if (token == generation) groups = result }
        }
    }

    /** Back to acting as the wallet, with no list. */
    fun clear() {
        ++generation
        groups = Load.Idle
        set(null)
    }
}
