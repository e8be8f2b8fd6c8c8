/*
 * Checks RotationPoll in Robolectric. Scheduling registers one periodic job for it, and a poll
 * reads the stored identity record, asks StubServer about its card, and shows or removes the
 * rotation notification under the active network's id. The notification's tap intent is launched
 * into AlertTap, which must record You as the target and then start MainActivity. A second test
 * checks alarming, which ignores a rotation whose target is the wallet's own key.
 */
package telbevan.app.rotation

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import telbevan.app.NotificationTap
import telbevan.app.NotificationTarget
import telbevan.app.R
import telbevan.app.ffi.PendingRotation
import telbevan.app.ffi.RotationTier
import telbevan.app.ffi.SigningKey
import telbevan.app.identity.IdentitySnapshot
import telbevan.app.identity.IdentityStore
import telbevan.app.net.ActiveNetwork
import telbevan.stub.StubCards
import telbevan.stub.StubServer

@RunWith(RobolectricTestRunner::class)
class RotationPollTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private val notifications = app.getSystemService(NotificationManager::class.java)!!
    private val key = SigningKey.generate().publicKey()
    private val card = SigningKey.generate().publicKey()

    @Before
    fun install() = server.install()

    @After
    fun stop() = server.close()

    @Test
    fun thePollWarnsOfAPendingRotationAndTheTapOpensYou() {
        // Afterwards exactly one pending job exists, and it is periodic and names RotationPoll as
        // its service.
        RotationPoll.schedule(app)
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(RotationPoll::class.java.name, job.service.className)
        assertTrue(job.isPeriodic)

        val network = ActiveNetwork.config
        // The poll finds the card through the identity record in this network's vault, so the
        // record is written before polling.
        IdentityStore(network.vaultDirectory(app.filesDir)).write(IdentityStore.Record(key, card))
        val rotation = StubCards.Rotation(0, System.currentTimeMillis() / 1_000 + 3_600, SigningKey.generate().publicKey())
        // The card now holds a rotation to a key other than the record's, so the poll warns.
        server.cards.put(card, StubCards.Card(key, emptyList(), rotation))
        RotationPoll.poll(app)

        val shown = shadowOf(notifications).getNotification(network.rotationNotificationId)
        assertEquals(app.getString(R.string.rotation_notification_title), shadowOf(shown).contentTitle)
        assertEquals(app.getString(R.string.rotation_notification_body_fast), shadowOf(shown).contentText)
        // The saved intent of the notification's PendingIntent is used to start AlertTap, as a tap
        // would.
        val tap = shadowOf(shown.contentIntent).savedIntent
        val landing = Robolectric.buildActivity(AlertTap::class.java, tap).create().get()
        // AlertTap hands the target over through NotificationTap and moves on to MainActivity.
        assertSame(NotificationTarget.You, NotificationTap.take())
        val next: Intent = shadowOf(landing).nextStartedActivity
        assertEquals("telbevan.app.MainActivity", next.component!!.className)

        // Cancelled elsewhere: the next look takes the alert back.
        server.cards.put(card, StubCards.Card(key, emptyList(), null))
        RotationPoll.poll(app)
        assertNull(shadowOf(notifications).getNotification(network.rotationNotificationId))
    }

    @Test
    fun aRotationToTheWalletsOwnKeyIsNotWarnedOf() {
        val record = IdentityStore.Record(key, card)
        // A snapshot whose only filled fields are the card and a FAST pending rotation to the
        // given target.
        fun pending(target: String) = IdentitySnapshot(
            card, null, null, null, null, PendingRotation(RotationTier.FAST, 0, target), 0,
        )
        // A rotation to the record's own key gives null, while one to any other key gives back a
        // rotation with that target.
        assertNull(RotationPoll.alarming(record, pending(key)))
        val other = SigningKey.generate().publicKey()
        assertEquals(other, RotationPoll.alarming(record, pending(other))!!.target)
    }
}
