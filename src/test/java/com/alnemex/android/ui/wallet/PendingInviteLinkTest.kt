package com.alnemex.android.ui.wallet

import android.content.Intent
import android.net.Uri
import com.alnemex.android.MainActivity
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.ContactRequestDirection
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Contact invite links handed to MainActivity: a public one shows the invite dialog under the Chats
 * tab and its request goes out under the inbox's claim; a live one is sent at once and the owner's
 * chat opens. Through MainActivity with a stored wallet.
 */
@RunWith(RobolectricTestRunner::class)
class PendingInviteLinkTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    private fun link(id: String, mode: ContactInviteV2Mode): Pair<String, String> {
        val owner = host.peer()
        val now = System.currentTimeMillis()
        val unsigned = ContactInviteV2(
            mode = mode, inviteId = id, ownerAddress = owner.address, ownerIdentityPubkey = owner.publicKeyHex,
            ownerDisplayName = "Alice", capabilities = listOf("chat"),
            routeAliases = listOfNotNull(ContextualAliasPolicy.contactRequestInboxAlias(owner.address), ContextualAliasPolicy.modernReceiverBaseAlias(owner.address)),
            createdAtMillis = now, expiresAtMillis = now + 600_000L,
        )
        val signed = unsigned.copy(signature = NativeAlneMexCore.signRawUtf8Schnorr(owner.privateKeyHex, unsigned.signableCanonicalJson()))
        return owner.address.lowercase() to signed.deepLink()
    }

    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun invitesFromLinksSendTheirRequestsAndALiveOneOpensTheOwnersChat() = with(host) {
        wallet()
        val (publicOwner, publicLink) = link("inv-public", ContactInviteV2Mode.Public)
        val controller = Robolectric.buildActivity(MainActivity::class.java, view(publicLink)).setup()
        activity = controller.get()
        // The invite dialog shows over the Chats tab once the inbox has taken the link.
        waitFor { copy.get(ContactProfileHubTextKey.CtaSendRequest) in texts() }
        click(copy.get(ContactProfileHubTextKey.CtaSendRequest))
        repeat(500) { if (runBlocking { requests.listForPeer(publicOwner) }.isEmpty()) frames() }
        assertEquals(listOf(ContactRequestDirection.Outgoing.value), runBlocking { requests.listForPeer(publicOwner) }.map { it.direction })
        // The claimed invite left the inbox (consumed by its claim, or by the receipt that its request left).
        repeat(500) { if (ContactInviteDeepLinkInbox.requests.value != null) frames() }
        assertNull(ContactInviteDeepLinkInbox.requests.value)
        val state = runBlocking { database.pendingContactInviteDao().getByInviteId("inv-public") }?.state
        assertTrue(state, state.orEmpty().endsWith("consumed"))

        val (liveOwner, liveLink) = link("inv-live", ContactInviteV2Mode.Live)
        controller.newIntent(view(liveLink))
        // The owner's chat is open: its composer (the text counter) shows.
        waitFor { texts().any { it.endsWith("/4000") } }
        assertEquals(listOf(ContactRequestDirection.Outgoing.value), runBlocking { requests.listForPeer(liveOwner) }.map { it.direction })
    }
}
