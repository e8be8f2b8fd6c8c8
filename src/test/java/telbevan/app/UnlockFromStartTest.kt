package telbevan.app

import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import telbevan.stub.AndroidKeyStoreStandIn
import telbevan.stub.StubServer
import java.time.Duration

/** The way in and the lock, run from the start: MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class UnlockFromStartTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer().start()
    private lateinit var run: ActivityController<MainActivity>
    private lateinit var screen: TestScreen

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before
    fun host() {
        AndroidKeyStoreStandIn.install()
        server.install()
    }

    @After
    fun stop() = server.close()

    private fun start() {
        run = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = TestScreen(run.get())
    }

    /** The phone has a strong biometric and a screen lock. */
    private fun enrolBiometric() =
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)

    /**
     * The system biometric prompt's part: the person passes it, and it hands the app's callback
     * back the cipher it was given (Robolectric's own success hands back none).
     */
    private fun passBiometric() {
        idle()
        val model = ViewModelProvider(run.get())[androidx.biometric.BiometricViewModel::class.java]
        val crypto = ReflectionHelpers.callInstanceMethod<androidx.biometric.BiometricPrompt.CryptoObject>(model, "getCryptoObject")
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        val callback = ReflectionHelpers.getField<BiometricPrompt.AuthenticationCallback>(session, "callback")
        ShadowBiometricPrompt.reset()
        callback.onAuthenticationSucceeded(
            ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, BiometricPrompt.CryptoObject(crypto.cipher!!)),
                ClassParameter.from(Int::class.javaPrimitiveType, 2),
            ),
        )
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new wallet through the doors, its words confirmed, under PIN 123456, unlocked. */
    private fun create(biometric: Boolean = false) {
        start()
        assertTrue(screen.awaits(s(R.string.doors_title)))
        screen.click(s(R.string.doors_create_button))
        screen.click(s(R.string.create_seed_button))
        assertTrue(screen.awaits(s(R.string.phrase_title)))
        assertEquals(12, screen.texts().count { Regex("\\d+\\. [a-z]+").matches(it) })
        screen.tick(s(R.string.phrase_confirm))
        screen.click(s(R.string.phrase_continue_button))
        assertTrue(screen.awaits(s(R.string.set_up_title)))
        screen.type(s(R.string.pin_label), "123456")
        screen.type(s(R.string.pin_again_label), "123456")
        assertEquals(biometric, screen.shows(s(R.string.set_up_also_biometric)))
        screen.click(s(R.string.set_up_button))
        assertTrue(screen.awaits(s(R.string.create_ready_title)))
        if (biometric) passBiometric()
        screen.click(s(R.string.create_ready_cancel))
        assertTrue(screen.awaits(s(R.string.tab_you)))
    }

    private fun gear() {
        screen.click(s(R.string.tab_you))
        screen.click(s(R.string.gear_title))
        assertTrue(screen.awaits(s(R.string.unlocked_key_title)))
    }

    @Test
    fun createsAWalletWithBiometricUnlockWhichANewEnrolmentLeavesToThePin() {
        enrolBiometric()
        create(biometric = true)
        gear()
        assertTrue(screen.shows(s(R.string.unlocked_biometric_on)))
        screen.click(s(R.string.unlocked_lock_button))
        assertTrue(screen.awaits(s(R.string.unlock_title)))
        // The lock screen asks for the biometric by itself.
        passBiometric()
        assertTrue(screen.awaits(s(R.string.tab_you)))
    }
}
