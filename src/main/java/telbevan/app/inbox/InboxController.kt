package telbevan.app.inbox

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.signer.TextSigner
import telbevan.app.you.Load
import telbevan.app.you.SessionGate
import java.util.concurrent.Executor

/**
 * The inbox list, paged by offset, and the bell's unread count. Calls run on [background], answers
 * land on [main]; an answer to a call made before [clear] is dropped.
 */
class InboxController(
    private val api: HttpInboxApi,
    private val gate: SessionGate,
    private val background: Executor,
    private val main: Executor,
) {
    var list: Load<List<InboxItem>> by mutableStateOf(Load.Idle)
        private set

    /** Where the next page starts; -1 when there is none. */
    var nextOffset: Int by mutableIntStateOf(-1)
        private set

    /** Null until the API has been asked. */
    var unread: Int? by mutableStateOf(null)
        private set

    private var generation = 0
    private var paging = false

    /** Reads the first page again. */
    fun open(signer: TextSigner, force: Boolean = false) {
        val token = ++generation
        paging = false
        list = Load.Loading
        read(signer, force, 0, token, emptyList())
    }

    /** Appends the next page, if there is one and none is on its way. */
    fun more(signer: TextSigner) {
        val shown = (list as? Load.Ready)?.value ?: return
        if (nextOffset < 0 || paging) return
        paging = true
        read(signer, true, nextOffset, generation, shown)
    }

    fun refreshCount(signer: TextSigner) {
        val token = generation
        background.execute {
            val count = gate.load(signer, false) { api.unread(it) }
            main.execute { if (token == generation && count is Load.Ready) unread = count.value }
        }
    }

    fun clear() {
        ++generation
        paging = false
        list = Load.Idle
        nextOffset = -1
        unread = null
    }

    private fun read(signer: TextSigner, force: Boolean, offset: Int, token: Int, shown: List<InboxItem>) {
        background.execute {
            var page: HttpInboxApi.Page? = null
            val items = gate.load(signer, force) { session -> api.page(session, offset).also { page = it }.items }
            main.execute {
                if (token != generation) return@execute
                paging = false
                list = if (items is Load.Ready) Load.Ready(shown + items.value) else items
                page?.let {
                    nextOffset = it.nextOffset
                    unread = it.unread
                }
            }
        }
    }
}
