/*
 * Drives the compose app on a Robolectric activity with a hand-built WalletSummary. The test opens
 * the key tab and checks that the address shows while the wallet areas stay hidden. It then opens
 * each settings panel named in the map, checks that a panel-specific text replaces the list, and
 * returns by the Back button or by system back. Last it taps Neon Pong and reads the started
 * activity from the shadow. click matches exact Text values only, not content descriptions, and
 * idles the main looper after each tap.
 */
package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.R
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.games.pong.AlneMexPongActivity
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.pos.PaymentInvoiceLinkSource
import com.alnemex.android.push.PushRegistrationUiState
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.alnemex.android.clickNearest
import com.alnemex.android.composeRoot
import com.alnemex.android.findNode
import com.alnemex.android.shownTexts

@RunWith(RobolectricTestRunner::class)
class AlneMexAppHomeTest {
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun homeTabOpensEachPanelWithABackPathAndStartsPongWhileTheWalletAreasWaitForTheGate() {
        // The summary is built by hand; no wallet is created in the repository for it.
        val wallet = WalletSummary("kaspa:qexample", "ab", CoreNetwork.Mainnet, 1L)
        val repository = WalletRepository(activity.applicationContext)
        activity.setContent {
            AlneMexApp(
                repository, AlneMexAppStartupContract(AlneMexStartupLiveWallet(0, wallet), null) {}, null,
                PushRegistrationUiState.idle, null, null, PaymentInvoiceLinkSource.DeepLink, 0, null, 0, 0, null,
                AlneMexAppCallbacks.Empty,
            )
        }
        click(activity.getString(R.string.tab_key))
        // Passing the text list as the assertion message shows what was on screen when a check
        // fails.
        val home = texts()
        assertTrue("$home", wallet.address in home)
        // The build offers Wallet V2, but this wallet is not activated (only the wallets that
        // AlneMexPrivilegedWalletAuthorization names may be), so the gate keeps the wallet areas hidden.
        assertFalse("$home", alnemexText("Wallet-Bereiche") in home)

        // mapOf keeps insertion order, so the panels are visited in this order. Each key is the
        // list entry to tap, and each value is a text that only its panel shows.
        mapOf(
            "Netzwerk" to alnemexText("Node-Verbindung"),
            "Netzwerkgebühr" to alnemexText("Aktualisieren"),
            "Standard-Sendeweg" to alnemexText("Fast"),
            "Nachrichten-Liquiditaet" to alnemexText("Boost"),
            "Geraeteschutz" to activity.getString(R.string.device_protection_unavailable_description),
            "Haptisches Feedback" to activity.getString(R.string.haptic_feedback_description),
        ).forEach { (entry, shown) ->
            click(alnemexText(entry))
            val panel = texts()
            // The address must be gone, which shows the panel replaced the list instead of drawing
            // over it.
            assertTrue("$entry: $panel", shown in panel && wallet.address !in panel)
            // Back leads to the list, by the button and by the system back.
            if (entry == "Haptisches Feedback") activity.onBackPressedDispatcher.onBackPressed() else click(alnemexText("Zurueck"))
            assertTrue(wallet.address in texts())
        }

        click(alnemexText("Neon Pong"))
        // nextStartedActivity returns the recorded intent, and only its component class name is
        // compared.
        assertEquals(AlneMexPongActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    /** Clicks the nearest clickable ancestor of the node showing [text]. */
    private fun click(text: String) {
        // Exact match on any of the node's Text values; on a miss the message lists every shown
        // text.
        val shown = requireNotNull(findNode(root()) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }) {
            "no $text in ${texts()}"
        }
        clickNearest(shown)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texts(): List<String> = shownTexts(root())

    private fun root(): SemanticsNode {
        shadowOf(Looper.getMainLooper()).idle()
        // The unmerged tree is read so texts inside merged clickable rows stay findable.
        return composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode
    }
}
