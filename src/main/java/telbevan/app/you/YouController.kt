package telbevan.app.you

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.signer.TextSigner
import java.util.concurrent.Executor

/**
 * The native You tab's data: the own profile, the card's key names, connected apps, activity and
 * account deletion. Calls run on [background], answers land on [main]; an answer to a call made
 * before [clear] is dropped.
 */
class YouController(
    private val api: HttpYouApi,
    private val gate: SessionGate,
    private val background: Executor,
    private val main: Executor,
) {
    /** The three parts of the activity section, each read on its own. */
    data class Activity(
        val dashboard: Load<HttpYouApi.Dashboard>,
        val posts: Load<List<HttpYouApi.Post>>,
        val seats: Load<List<JurySeat>>,
    )

    /** Account deletion on the platform, from reading what blocks it to done. */
    sealed interface Deletion {
        data object Idle : Deletion

        data object Reading : Deletion

        data class Failed(val reason: String) : Deletion

        /** The preview is on screen; [problem] is a refused attempt, shown without losing the form. */
        data class Confirm(
            val preview: HttpYouApi.DeletionPreview,
            val working: Boolean = false,
            val problem: String? = null,
        ) : Deletion

        data object Deleted : Deletion
    }

    var profile: Load<OwnProfile> by mutableStateOf(Load.Idle)
        private set

    /** Key to kind word, for the card's keys the API knows. */
    var kinds: Map<String, String> by mutableStateOf(emptyMap())
        private set

    var apps: Load<List<HttpYouApi.ConnectedApp>> by mutableStateOf(Load.Idle)
        private set

    var activity: Load<Activity> by mutableStateOf(Load.Idle)
        private set

    var deletion: Deletion by mutableStateOf(Deletion.Idle)
        private set

    private var generation = 0

    /** Reads the own profile, unless it is read or being read and [force] is off. */
    fun load(signer: TextSigner, force: Boolean = false) =
        fetch(signer, force, profile, { profile = it }) { api.profile(it) }

    fun loadKeyNames(signer: TextSigner) = call(signer, false, { api.keyKinds(it) }) { loaded ->
        (loaded as? Load.Ready)?.let { kinds = it.value }
    }

    fun loadApps(signer: TextSigner, force: Boolean = false) =
        fetch(signer, force, apps, { apps = it }) { api.apps(it) }

    /** Revokes one app's grant, then shows the list as the API now has it. */
    fun revokeApp(signer: TextSigner, integration: String) =
        call(signer, true, { api.revokeApp(it, integration); api.apps(it) }) { apps = it }

    /**
     * Reads the activity; [me] is the own username, without which there are no posts to list. Each
     * part keeps its own failure, so one that fails leaves the others shown.
     */
    fun loadActivity(signer: TextSigner, me: String?, force: Boolean = false) =
        fetch(signer, force, activity, { activity = it }) { session ->
            Activity(
                SessionGate.settle { api.dashboard(session) },
                if (me == null) Load.Ready(emptyList()) else SessionGate.settle { api.posts(session, me) },
                SessionGate.settle { api.seats(session) },
            )
        }

    fun startDeletion(signer: TextSigner) {
        deletion = Deletion.Reading
        call(signer, true, { api.deletionPreview(it) }) { read ->
            deletion = if (read is Load.Ready) Deletion.Confirm(read.value) else Deletion.Failed(reason(read))
        }
    }

    /** Deletes the account when [typed] is the preview's text; the API checks it again. */
    fun confirmDeletion(signer: TextSigner, typed: String) {
        val confirm = deletion as? Deletion.Confirm ?: return
        if (confirm.working) return
        deletion = confirm.copy(working = true, problem = null)
        call(signer, true, { api.delete(it, typed) }) { done ->
            deletion = if (done is Load.Ready) Deletion.Deleted else confirm.copy(problem = reason(done))
        }
    }

    fun cancelDeletion() {
        deletion = Deletion.Idle
    }

    /** Drops everything; answers still on their way are dropped too. */
    fun clear() {
        ++generation
        profile = Load.Idle
        kinds = emptyMap()
        apps = Load.Idle
        activity = Load.Idle
        deletion = Deletion.Idle
    }

    private fun <T> fetch(
        signer: TextSigner,
        force: Boolean,
        current: Load<T>,
        set: (Load<T>) -> Unit,
        block: (session: String) -> T,
    ) {
        if (!force && (current is Load.Ready || current == Load.Loading)) return
        set(Load.Loading)
        call(signer, force, block, set)
    }

    private fun <T> call(signer: TextSigner, force: Boolean, block: (String) -> T, done: (Load<T>) -> Unit) {
        val token = generation
        background.execute {
            val result = gate.load(signer, force, block)
            main.execute { if (token == generation) done(result) }
        }
    }

    private companion object {
        fun reason(load: Load<*>): String = (load as? Load.Failed)?.reason ?: load.toString()
    }
}
