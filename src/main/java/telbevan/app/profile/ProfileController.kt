package telbevan.app.profile

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import telbevan.app.net.PlatformSession
import telbevan.app.signer.TextSigner
import java.util.concurrent.Executor

/**
 * Business logic for the account's followers/following: loads the
 * counts and the open follower/following list with generation
 * tokens. No Android types.
 */
class ProfileController(
    private val api: ProfileApi,
    private val platformSession: PlatformSession,
    private val background: Executor,
    private val main: Executor,
) {
    /** Which follow list is open. */
    enum class Panel { FOLLOWERS, FOLLOWING }

    /** One loaded follow list (monotonic offset-paged). */
    data class FollowList(
        val kind: FollowListKind,
        val people: List<FollowPerson> = emptyList(),
        val nextOffset: Int = 0,
        val done: Boolean = false,
        val loading: Boolean = false,
        val failed: Boolean = false,
    )

    /** Loaded snapshot. */
    sealed interface State {
        /** Nothing local yet. */
        data object Idle : State
        /** First load in flight. */
        data object Loading : State
        /** Counts loaded (zero counts included), with an optional open list. */
        data class Ready(
            val counts: ProfileCounts,
            val open: Panel? = null,
            val list: FollowList? = null,
        ) : State
        /** The account has not been verified yet. */
        data object NeedsVerified : State
        /** Load failed and nothing is on screen yet. */
        data object Failed : State
    }

    var state: State by mutableStateOf<State>(State.Idle)
        private set

    private var generation = 0

    /**
     * Load (or refresh) the counts. A refresh keeps `Ready` on screen
     * and revalidates in place; a stale completion never overwrites a newer
     * one — the generation token advances on every call.
     */
    fun load(key: TextSigner) {
        val token = ++generation
        // A refresh leaves Ready visible; only a first load or retry shows Loading.
        if (state !is State.Ready) state = State.Loading
        background.execute {
            val result =
                try {
                    platformSession.signedIn(key) { session -> State.Ready(api.me(session)) }
                } catch (_: NeedsVerified) {
                    State.NeedsVerified
                } catch (_: Exception) {
                    State.Failed
                }
            // Every load, more and clear advances the shared generation, so this result is dropped
            // if any of them ran after this call started. A refresh keeps the open list (a page
            // dropped by it is asked again on Load more), and a failed one leaves the counts shown.
            main.execute {
                if (token == generation) {
                    val shown = state as? State.Ready
                    state = if (shown == null || result == State.NeedsVerified) result
                    else shown.copy(
                        counts = (result as? State.Ready)?.counts ?: shown.counts,
                        list = shown.list?.copy(loading = false),
                    )
                }
            }
        }
    }

    /**
     * Tap the followers or following stat: open that list (lazy first page)
     * or collapse it when it is already open — one open list at a time.
     */
    fun toggle(panel: Panel, key: TextSigner) {
        val current = state as? State.Ready ?: return
        if (current.open == panel) {
            // Collapsing keeps the list, so reopening shows it without refetching.
            state = current.copy(open = null)
            return
        }
        val kind = panel.kind()
        // A loaded list of this kind is reused; a failed one is restarted from offset 0.
        val list = current.list?.takeIf { it.kind == kind && !it.failed } ?: FollowList(kind)
        state = current.copy(open = panel, list = list)
        if (list.people.isEmpty() && !list.done) more(key)
    }

    /** "Load more" — fetch the next follow page for the open list. */
    fun more(key: TextSigner) {
        val current = state as? State.Ready ?: return
        val list = current.list ?: return
        // Blocks a second request for the same list while one is in flight, and any request once
        // the end is reached.
        if (list.loading || list.done) return
        val token = ++generation
        state = current.copy(list = list.copy(loading = true, failed = false))
        background.execute {
            // Any failure here, NeedsVerified included, only marks the list failed; the counts
            // stay on screen.
            val result = runCatching {
                platformSession.signedIn(key) { session ->
                    api.follows(list.kind, PAGE, list.nextOffset, session)
                }
            }
            main.execute {
                if (token == generation) {
                    val ready = state as? State.Ready ?: return@execute
                    // The user may have switched lists or cleared meanwhile; the page is applied
                    // only to a list of the same kind.
                    val open = ready.list?.takeIf { it.kind == list.kind } ?: return@execute
                    // done relies on rawCount rather than people added: a page with 30 raw entries
                    // keeps paging, while one with 12 ends the list.
                    val next = result.fold(
                        onSuccess = { page ->
                            open.copy(
                                people = open.people + page.people,
                                nextOffset = page.nextOffset,
                                done = page.rawCount < PAGE,
                                loading = false,
                            )
                        },
                        onFailure = { open.copy(loading = false, failed = true) },
                    )
                    state = ready.copy(list = next)
                }
            }
        }
    }

    /** Drop everything. */
    fun clear() {
        // In-flight results from earlier calls are discarded.
        ++generation
        state = State.Idle
    }

    private fun Panel.kind(): FollowListKind =
        when (this) {
            Panel.FOLLOWERS -> FollowListKind.FOLLOWERS
            Panel.FOLLOWING -> FollowListKind.FOLLOWING
        }

    companion object {
        /** Follow-list page size. */
        const val PAGE = 30
    }
}
