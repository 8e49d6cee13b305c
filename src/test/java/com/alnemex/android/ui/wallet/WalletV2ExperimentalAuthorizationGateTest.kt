/*
 * Drives requestWalletV2ExperimentalAuthorization twice on a bare FragmentActivity under
 * Robolectric, first with no screen lock and then with one. It checks the German messages the
 * request reports through its message callback. Both calls share the same settings store,
 * authenticator, repository and binding, so only the device-secure flag changes between them. The
 * permit callback would add "permit" to the same list, and the final assert shows that this never
 * happens.
 */
package com.alnemex.android.ui.wallet

import android.app.KeyguardManager
import android.hardware.biometrics.BiometricManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.alnemex.android.security.AlneMexNativeAuthenticator
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalAuthorizationBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowKeyguardManager

/** The experimental activation's credential request runs through its authorization policy and the sensitive-action result policy. */
@RunWith(RobolectricTestRunner::class)
class WalletV2ExperimentalAuthorizationGateTest {
    @Test
    fun activationIsDeniedWithoutScreenLockAndRefusedWhenTheCredentialFails() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        // Biometric authentication is reported unavailable for the whole test. Even after the
        // screen lock is set, the second request still ends in the failure message.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        val authorizer = AlneMexNativeAuthenticator(activity, launcher)
        // The binding carries a fixed wallet id, a testnet address and 1L. The same binding is
        // reused by both calls.
        val binding = WalletV2ExperimentalAuthorizationBinding("6f1c2a3e-0b4d-4e5f-8a9b-0c1d2e3f4a5b", "kaspatest:qq", 1L)
        val messages = mutableListOf<String>()
        val request = {
            requestWalletV2ExperimentalAuthorization(
                AlneMexDeviceProtectionSettingsStore(activity), authorizer, activity, WalletRepository(activity),
                binding, "Aktivierung", "0", { messages += it }, { messages += "permit" },
            )
        }

        // Keyguard is not secure yet, so this call yields the screen-lock message.
        request()
        Shadow.extract<ShadowKeyguardManager>(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        request()

        // The list holds exactly two messages in call order, one refusal per call, and never
        // "permit".
        assertEquals(listOf("Richte zuerst eine Displaysperre ein.", "Freigabe fehlgeschlagen."), messages)
    }
}
