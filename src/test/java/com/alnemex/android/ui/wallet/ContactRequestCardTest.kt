/*
 * Tests IncomingRequestsContent hosted in a bare ComponentActivity. The accept and reject
 * callbacks record the request keys they receive. Buttons are found by walking the unmerged
 * semantics tree and keying each clickable node by the texts beneath it. The test rejects one
 * request, then taps Reject and Accept again. It expects exactly one rejection and no acceptance,
 * because a disabled button is treated as a tap that does nothing.
 */
package com.alnemex.android.ui.wallet

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.i18n.alnemexText
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.alnemex.android.composeRoot
import com.alnemex.android.pacedFrames

@RunWith(RobolectricTestRunner::class)
class ContactRequestCardTest {
    /**
     * An incoming, pending request with key "req-1"; it is the only row shown.
     */
    private val request = ContactRequestEntity(
        requestKey = "req-1", peerAddress = "kaspa:qpeer", requesterAddress = "kaspa:qpeer", targetAddress = "kaspa:qme",
        knsDomain = null, displayName = "Alice", bio = null, direction = "incoming", status = "pending",
        requestTxId = "tx1", requestBlockTimeMillis = 1L, responseTxId = null, responseBlockTimeMillis = null,
        updatedAtMillis = 1L, isProvisional = false, verificationDeadlineMillis = null,
    )

    @Test
    fun incomingRequestIsRejectedOnceFromTheRequestsList() {
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<String>()
        // Only accept and reject record anything; every other action is a no-op.
        val actions = ContactRequestUiCallbacks(
            accept = { accepted += it.requestKey }, reject = { rejected += it.requestKey }, retract = {}, delete = {}, openChat = {},
            sendToContact = {}, refreshContact = {}, runOnChainAction = { _, _ -> },
        )
        // The tapped button's spinner animates for ever: frames come every 16 ms of the looper's
        // clock, and the looper runs for a set time.
        pacedFrames()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { Column { IncomingRequestsContent(listOf(request), emptyMap(), isBusy = false, actions = actions) } }
        // 100 ms of looper time lets the content compose.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertTrue(alnemexText("Annehmen") in buttons(activity))
        clickButton(activity, alnemexText("Ablehnen"))
        // Taps while the rejection is still running must send nothing more.
        clickButton(activity, alnemexText("Ablehnen"))
        // Accept tapped after the rejection must not fire either.
        clickButton(activity, alnemexText("Annehmen"))
        assertEquals(listOf("req-1"), rejected)
        assertEquals(emptyList<String>(), accepted)
    }

    /**
     * `!!` fails the test if no clickable node carries the label. A node marked Disabled is not
     * invoked, but the clock still advances 100 ms.
     */
    private fun clickButton(activity: ComponentActivity, label: String) {
        val node = buttons(activity)[label]!!
        if (node.config.getOrNull(SemanticsProperties.Disabled) == null) {
            node.config[SemanticsActions.OnClick].action!!.invoke()
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    /** Clickable nodes by the text they hold. */
    private fun buttons(activity: ComponentActivity): Map<String, SemanticsNode> {
        val out = mutableMapOf<String, SemanticsNode>()
        // Collects the node's own texts plus those of all its descendants, so a button whose label
        // sits in a child Text is still found by that label.
        fun texts(node: SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + node.children.flatMap { texts(it) }
        fun walk(node: SemanticsNode) {
            // Each text under a clickable node maps to that node. The walk visits inner nodes
            // later, so when clickables are nested, the innermost one wins for a shared text.
            if (node.config.getOrNull(SemanticsActions.OnClick) != null) texts(node).forEach { out[it] = node }
            node.children.forEach { walk(it) }
        }
        // The unmerged tree keeps child texts as separate nodes for the walk.
        walk(composeRoot(activity.window.decorView).semanticsOwner.unmergedRootSemanticsNode)
        return out
    }
}
