/*
 * Verifies the refusal path for a sensitive action on a device where the biometric manager reports
 * that no authentication is possible. The gate policy is fed the stored protectSeedReveal flag,
 * authorizer availability and the store's device-secure check, and must deny. The native
 * authenticator, used through the AlneMexSensitiveActionAuthorizer interface, must report missing
 * device security, and AlneMexSensitiveActionResultPolicy must then refuse the mutation.
 */
package com.alnemex.android.security

import android.hardware.biometrics.BiometricManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class AlneMexNativeAuthenticatorTest {
    @Test
    fun sensitiveActionWithoutScreenLockIsDeniedAndAuthorizerRefuses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).create().get()
        // The shadow makes the biometric manager answer that it cannot authenticate, which models
        // a device with no screen lock.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
        val authorizer: AlneMexSensitiveActionAuthorizer = AlneMexNativeAuthenticator(activity, launcher)
        val store = AlneMexDeviceProtectionSettingsStore(activity)

        // Seed protection is on by default, but no PIN, pattern or biometric is set on the device.
        assertEquals(
            AlneMexSensitiveActionGateDecision.Deny,
            AlneMexSensitiveActionGatePolicy.resolve(store.load().protectSeedReveal, authorizerAvailable = true, store.isDeviceSecure()),
        )
        // The result is checked right after authenticate returns, so the test expects the callback
        // to fire synchronously when device security is missing.
        var result: AlneMexNativeAuthenticationResult? = null
        authorizer.authenticate("Wiederherstellungsphrase", "Bestaetigen") { result = it }
        assertEquals(AlneMexNativeAuthenticationResult.Failure(AlneMexNativeAuthenticationFailure.DeviceSecurityMissing), result)
        // The !! relies on that synchronous callback; a null result here would fail the test.
        assertFalse(AlneMexSensitiveActionResultPolicy.permitsMutation(result!!))
    }
}
