package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import com.alnemex.android.MainActivity
import com.alnemex.android.R
import com.alnemex.android.clickText
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.pacedFrames
import com.alnemex.android.pulse.PulseFeedClient
import com.alnemex.android.pulse.PulseV2FeedRequest
import com.alnemex.android.pulse.PulseV2FeedScope
import com.alnemex.android.pulse.PulseV2LegacyRemoteClient
import com.alnemex.android.pulse.PulseV2PostMutation
import com.alnemex.android.pulse.PulseV2RepositoryFactory
import com.alnemex.android.pulse.PulseV2Text
import com.alnemex.android.settle
import com.alnemex.android.startStandIns
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * A shared Pulse link opens its post on the Pulse tab, through MainActivity and the link router;
 * the tab keeps its saved state across a switch to another tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class PulseShareLinkTest {
    private val context = RuntimeEnvironment.getApplication()
    private val standIns = startStandIns(context)

    @After
    fun stop() = standIns.close()

    @Test
    fun aSharedPostLinkOpensThePostAndTheTabKeepsItsStateAcrossATabSwitch() {
        runBlocking { WalletRepository(context).createWallet()!! }
        val ada = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic())
        val client = PulseV2LegacyRemoteClient(PulseFeedClient(), { NativeAlneMexCore.signRawUtf8Schnorr(ada.privateKeyHex, it) }, "Ada")
        runBlocking {
            PulseV2RepositoryFactory.makeInMemoryRepository(client)
                .submitPost(PulseV2FeedRequest(PulseV2FeedScope.All, ada.address, "mainnet"), PulseV2PostMutation(contentText = "Geteilter Pulse"))
        }
        val postId = runBlocking { PulseFeedClient().fetchFeed() }.items.single().id
        pacedFrames()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("alnemex://pulse?post_id=$postId"))
        val activity = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        // The post detail (with its back button), not the feed with its new-post field.
        settle(activity) { texts -> true.takeIf { "Geteilter Pulse" in texts && PulseV2Text.localized(PulseV2Text.back) in texts } }

        // Back on the feed, the curation lists stay open while another tab is shown (the tab's saved state).
        clickText(activity, PulseV2Text.localized(PulseV2Text.back))
        clickText(activity, alnemexText("Verwalten"))
        val pinned = PulseV2Text.localized("Angepinnt")
        settle(activity) { texts -> true.takeIf { pinned in texts } }
        clickText(activity, activity.getString(R.string.tab_key))
        settle(activity) { texts -> true.takeIf { pinned !in texts } }
        clickText(activity, activity.getString(R.string.tab_pulse))
        settle(activity) { texts -> true.takeIf { pinned in texts && "Geteilter Pulse" in texts } }
    }
}
