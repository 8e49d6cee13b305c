/*
 * Tests safe-send authorization and the device check screen. The confirmation is built from a
 * hand-filled intent whose hash is computed from its own canonical preimage. The coordinator
 * authorizes it once, and the ledger consumes that authorization and returns the intent. A second
 * authorize for the same intent is then refused as a replay. The second test makes biometrics
 * unavailable through the Robolectric shadow. It checks that the authentication activity reports
 * itself unavailable, finishes, and returns RESULT_CANCELED.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import android.app.Activity
import android.hardware.biometrics.BiometricManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

@RunWith(RobolectricTestRunner::class)
class WalletSafeSendAuthorizationTest {
    private val configuration = WalletV2FeatureConfiguration(
        foundationEnabled = true,
        mainnetTransactionsEnabled = false,
        privateReceiveEnabled = true,
        balanceAggregationEnabled = true,
        privacyClusterEnabled = true,
        privateSendEnabled = true,
        safeSendEnabled = true,
    )

    private fun prepared(now: Long): WalletSafeSendPreparedConfirmation {
        // Builds 64-character filler from one repeated digit, so each fingerprint field gets its
        // own value.
        val hex = { c: Char -> c.toString().repeat(64) }
        // The amounts agree: 1_000 plus the 10 fee is the 1_010 debit, 1_010 plus 500 change is
        // the 1_510 input, and the intent expires 30_000 ms after creation.
        val draft = WalletSafeSendIntent(
            network = CoreNetwork.Testnet, requestId = "req-1",
            recipientCommitmentSha256 = hex('1'), recipientAddressFingerprintSha256 = hex('2'),
            recipientScriptFingerprintSha256 = hex('3'), privateSendPlanFingerprintSha256 = hex('4'),
            unsignedTransactionIdHex = hex('5'), unsignedTransactionSha256 = hex('6'),
            unsignedTransactionModelSha256 = hex('7'), recipientAmountSompi = 1_000, feeSompi = 10,
            totalDebitSompi = 1_010, changeAmountSompi = 500, totalInputSompi = 1_510, inputCount = 1,
            privacyEffect = WalletPrivateSendPrivacyEffect.Unchanged.persistedValue,
            createdAtMillis = now, expiresAtMillis = now + 30_000, intentSha256 = "",
        )
        // intentSha256 starts empty and is filled with the hash of the draft's canonical preimage,
        // so the finished intent carries a hash matching its other fields.
        val intent = draft.copy(intentSha256 = draft.canonicalPreimage().safeSendSha256Hex())
        return WalletSafeSendPreparedConfirmation(intent, WalletSafeSendAuthorizationCoordinator.presentationOf(intent))
    }

    @Test
    fun authorizesOnceThenRejectsASecondTapOfTheSameIntent() {
        val now = 1_700_000_000_000L
        val prepared = prepared(now)
        val ledger = WalletSafeSendAuthorizationLedger()
        // Authorizes at now + 1, inside the expiry, with a UUID string and the ledger shared with
        // the later calls.
        val first = WalletSafeSendAuthorizationCoordinator.authorize(
            configuration, prepared, true, "0b7f3c1e-5d2a-4c8e-9f10-2a3b4c5d6e7f", now + 1, ledger,
        )
        assertTrue(first is WalletSafeSendAuthorizationResult.Authorized)
        val authorized = (first as WalletSafeSendAuthorizationResult.Authorized).value
        // Consuming at now + 2 returns exactly the prepared intent.
        assertEquals(prepared.intent, ledger.consume(authorized.authorization, prepared.intent, now + 2))
        // The user taps "authorize" again for the same intent: the ledger refuses the replay.
        val second = WalletSafeSendAuthorizationCoordinator.authorize(
            configuration, prepared, true, "1c8a4d2f-6e3b-4d9f-8a21-3b4c5d6e7f80", now + 3, ledger,
        )
        // The refusal comes even though this attempt's UUID differs from the first one.
        assertEquals(WalletSafeSendAuthorizationResult.Failure(WalletSafeSendFailureCode.AuthorizationReplay), second)
    }

    @Test
    fun deviceWithoutScreenLockCancelsTheDeviceCheck() {
        // The user never set up biometrics or a screen lock: the check is unavailable and cancels.
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(false)
        // setup() drives the activity through its start; by then it must already be finishing with
        // a cancelled result.
        val activity = Robolectric.buildActivity(WalletSafeSendAuthenticationActivity::class.java).setup().get()
        assertFalse(WalletSafeSendAuthenticationActivity.isAvailable(activity))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
