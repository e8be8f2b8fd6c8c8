package telbevan.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import telbevan.app.profile.ProfileController
import telbevan.app.signer.AccountSigner
import telbevan.app.you.Load
import telbevan.app.you.OwnProfile
import telbevan.app.you.YouController

/** My activity: my questions and answers, my posts, and my jury seats. */
@Composable
private fun Activity(
    shell: AppShell,
    signer: AccountSigner,
    controller: YouController,
    profile: ProfileController,
) {
    Text(stringResource(R.string.you_activity), style = MaterialTheme.typography.titleLarge)
    // The username is only known once the own profile has loaded, so until then null is passed on
    // every reload.
    val me = (controller.profile as? Load.Ready<OwnProfile>)?.value?.username
    val load = controller.activity
    when (load) {
        // Keyed on controller, signer and username, so the reload lambda keeps the same identity
        // across recompositions and is rebuilt once the username becomes known.
        Load.Idle -> TextButton(onClick = remember(controller, signer, me) {
            {
                controller.loadActivity(
                    signer,
                    me,
                    force = true
                )
            }
        }) { Text(stringResource(R.string.action_reload)) }
        is Load.Ready -> {
            val activity = load.value
            // Every section's retry reloads the whole activity with force set, not just that
            // section.
            ActivityList(
                stringResource(R.string.activity_questions),
                activity.dashboard,
                remember(controller, signer, me) {
                    {
                        controller.loadActivity(
                            signer,
                            me,
                            force = true
                        )
                    }
                }) { questions ->
                if (questions.questions.isEmpty() && questions.answers.isEmpty())
                    Text(
                        stringResource(R.string.activity_none),
                        style = MaterialTheme.typography.bodySmall
                    )
                questions.questions.forEach { q ->
                    PlaceLink(
                        q.title.ifBlank { stringResource(R.string.profile_untitled) },
                        remember(shell, q) { { shell.openPath("/question/${q.id}") } },
                    )
                }
                questions.answers.forEach { a ->
                    PlaceLink(
                        stringResource(
                            R.string.activity_answer,
                            a.questionTitle.ifBlank { stringResource(R.string.profile_untitled) },
                        ),
                        remember(shell, a) { { shell.openPath("/question/${a.questionId}") } },
                    )
                }
            }
            ActivityList(
                stringResource(R.string.activity_posts),
                activity.posts,
                remember(controller, signer, me) {
                    {
                        controller.loadActivity(
                            signer,
                            me,
                            force = true
                        )
                    }
                }) { posts ->
                if (posts.isEmpty())
                    Text(
                        stringResource(R.string.activity_none),
                        style = MaterialTheme.typography.bodySmall
                    )
                posts.forEach { post ->
                    PlaceLink(
                        post.body.take(80)
                            .ifBlank { stringResource(R.string.profile_untitled) },
                        remember(shell, post) {
                            {
                                // Open the post within its hill when it has a non-zero one.
                                val hill = post.hill
                                if (hill != null && hill != 0)
                                    shell.openPath("/post/${post.id}?hill=$hill")
                                else shell.openPath("/post/${post.id}")
                            }
                        },
                    )
                }
            }
            ActivityList(
                stringResource(R.string.activity_jury),
                activity.seats,
                remember(controller, signer, me) {
                    {
                        controller.loadActivity(
                            signer,
                            me,
                            force = true
                        )
                    }
                }) { seats -> ActivitySeats(shell, seats) }
        }

        else -> LoadNote(load, remember(controller, signer, me) {
            {
                // Covers every state other than idle and ready; LoadNote gets the state itself
                // plus the same forced reload as its retry.
                controller.loadActivity(
                    signer,
                    me,
                    force = true
                )
            }
        })
    }
}
