package com.alnemex.android.ui.wallet

import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickText
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pacedFrames
import com.alnemex.android.settle
import com.alnemex.android.shownTexts
import com.alnemex.android.wallet.WalletPrivateAddressPoolPolicy
import com.alnemex.android.wallet.WalletReadOnlyText
import com.alnemex.android.wallet.WalletReadOnlyUIAvailability
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2FeatureFlags
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.send.WalletSafeSendAvailability
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WalletV2AreasGateTest {
    @Test
    fun theBuildOffersEveryCapabilityButOnlyAPrivilegedWalletMayActivateThemAndUseItsAreasOrPaymentRequests() {
        // The build turns every feature on; the mainnet rule keeps the inactivity vault and its
        // watchtower off.
        val build = WalletV2FeatureFlags.buildConfiguration
        assertTrue(build.safeSendEnabled && build.paymentExportEnabled && build.knsMediaUploadEnabled && build.toccataContractExecutionEnabled)
        assertFalse(build.inactivityVaultEnabled || build.automationWatchtowerEnabled)

        val repository = WalletRepository(RuntimeEnvironment.getApplication())
        val wallet = runBlocking { repository.createWallet(CoreNetwork.Testnet)!!.summary }
        val resolution = runBlocking { repository.walletV2ExperimentalGateResolution() }
        assertEquals(WalletV2ExperimentalCapability.entries.toSet() - WalletV2ExperimentalCapability.InactivityRecovery, resolution.supportedCapabilities)
        // Not activated, so the Home tab's wallet areas stay hidden.
        assertFalse(WalletReadOnlyUIAvailability.isVisible(resolution.newUseConfiguration, true))
        // Safe send's confirmation turns to Disabled before its device check.
        assertFalse(WalletSafeSendAvailability.isEnabled(resolution.newUseConfiguration, CoreNetwork.Testnet))
        // Payment requests wait for the activation too: the chat gets no composer, and neither a
        // request nor an admission is made.
        val configuration = repository.walletV2EffectiveConfiguration()
        assertSame(WalletV2PaymentRequestChatActions.Disabled, walletV2PaymentRequestChatActions(repository, wallet, configuration) {})
        runBlocking {
            assertNull(repository.prepareWalletV2PaymentRequest(100_000_000L, "Tee", 3_600_000L, WalletPrivateAddressPoolPolicy.Standard))
            assertNull(repository.admitWalletV2QRPaymentRequest("kaspa-payment-request:any", wallet.address, wallet.publicKeyHex))
        }

        // On Home the wallet areas are not offered, and "Experimentelles" offers no activation: the
        // wallet is not in AlneMexPrivilegedWalletAuthorization.
        pacedFrames()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clickText(activity, activity.getString(R.string.tab_key))
        settle(activity) { texts -> texts.firstOrNull { it == alnemexText("Experimentelles") } }
        assertFalse(alnemexText(WalletReadOnlyText.Title) in shownTexts(activity))
        clickText(activity, alnemexText("Experimentelles"))
        val texts = settle(activity) { texts -> texts.takeIf { alnemexText(WalletV2ExperimentalSettingsText.AuthorizedWalletsOnly) in it } }
        assertTrue("$texts", alnemexText("Getrennte Adressen") + ": " + alnemexText(WalletV2ExperimentalSettingsText.StatusLocked) in texts)
        assertFalse("$texts", alnemexText(WalletV2ExperimentalSettingsText.ConfirmActivation) in texts)
    }
}
