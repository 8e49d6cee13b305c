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
 * A contact invite link that starts MainActivity: the invite dialog shows under the Chats tab, its
 * request goes out under the inbox's claim and the owner's chat opens. Through MainActivity with a
 * stored wallet.
 */
@RunWith(RobolectricTestRunner::class)
class PendingInviteLinkTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aPendingInviteFromALinkEndsInTheOwnersChat() = with(host) {
        wallet()
        val owner = peer()
        val now = System.currentTimeMillis()
        val unsigned = ContactInviteV2(
            mode = ContactInviteV2Mode.Public, inviteId = "inv-link", ownerAddress = owner.address,
            ownerIdentityPubkey = owner.publicKeyHex, ownerDisplayName = "Alice", capabilities = listOf("chat"),
            routeAliases = listOfNotNull(ContextualAliasPolicy.contactRequestInboxAlias(owner.address), ContextualAliasPolicy.modernReceiverBaseAlias(owner.address)),
            createdAtMillis = now, expiresAtMillis = now + 86_400_000L,
        )
        val invite = unsigned.copy(signature = NativeAlneMexCore.signRawUtf8Schnorr(owner.privateKeyHex, unsigned.signableCanonicalJson()))
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(invite.deepLink()))).setup().get()
        click(copy.get(ContactProfileHubTextKey.CtaSendRequest))
        // The owner's chat is open: its composer (the text counter) shows.
        waitFor { texts().any { it.endsWith("/4000") } }
        val sent = runBlocking { requests.listForPeer(owner.address.lowercase()) }
        assertEquals(listOf(ContactRequestDirection.Outgoing.value), sent.map { it.direction })
        // The claimed invite left the inbox (consumed by its claim, or by the receipt that its request left).
        val state = runBlocking { database.pendingContactInviteDao().getByInviteId("inv-link") }?.state
        assertTrue(state, state.orEmpty().endsWith("consumed"))
        assertNull(ContactInviteDeepLinkInbox.requests.value)
    }
}
