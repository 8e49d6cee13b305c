/*
 * Tests how ContactInviteDeepLinkInbox handles invite deep links, with Robolectric and the app's
 * real database. The test offers links to the inbox singleton and then watches two outputs. One is
 * the state row the inbox writes to the pending_invite_ingress table. The other is the `requests`
 * flow that presents an invite to the user. Invites are signed with a fresh key over their
 * canonical JSON, so changing any field after signing breaks the signature.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.WalletEntity
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContactInviteDeepLinkInboxTest {
    private val context = RuntimeEnvironment.getApplication()
    private val inbox = ContactInviteDeepLinkInbox
    private val database = AlneMexDatabaseProvider.get(context)

    /**
     * The inbox is a shared object, so its state must be cleared after each test or it leaks into
     * the next one.
     */
    @After
    fun reset() = inbox.resetForTests()

    /** A public invite signed by a fresh owner key, as the owner's app hands it out. */
    private fun signedInvite(inviteId: String): ContactInviteV2 {
        // Each call uses a new mnemonic, so every invite has its own owner key.
        val owner = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic(), CoreNetwork.Mainnet)
        val address = owner.address.lowercase()
        val now = System.currentTimeMillis()
        // The invite goes through deepLink and parseDeepLink first, so the signature covers the
        // invite as the parser reads it back; `!!` fails the test if parsing returns null.
        val unsigned = ContactInviteV2.parseDeepLink(
            ContactInviteV2(
                mode = ContactInviteV2Mode.Public, inviteId = inviteId, ownerAddress = address,
                ownerIdentityPubkey = owner.publicKeyHex, ownerDisplayName = "Ana",
                routeAliases = listOfNotNull(ContextualAliasPolicy.contactRequestInboxAlias(address),
                    ContextualAliasPolicy.modernReceiverBaseAlias(address)),
                capabilities = listOf("chat"), autoAccept = false, createdAtMillis = now, expiresAtMillis = now + 86_400_000L,
            ).deepLink(),
        )!!
        return unsigned.copy(signature = NativeAlneMexCore.signRawUtf8Schnorr(owner.privateKeyHex, unsigned.signableCanonicalJson()))
    }

    /**
     * Blocks for up to 10 s until `requests` emits a value that matches the predicate.
     */
    private fun awaitRequest(predicate: (ContactInviteDeepLinkRequest?) -> Boolean) =
        runBlocking { withTimeout(10_000L) { inbox.requests.first(predicate) } }

    /**
     * Polls every 20 ms for up to 10 s. No row yet, "pending" and "processing" keep it polling,
     * and it returns the first state that is none of these.
     */
    private suspend fun awaitIngressState(raw: String): String = withTimeout(10_000L) {
        var state: String? = null
        while (state == null || state == "pending" || state == "processing") {
            delay(20L)
            state = database.openHelper.readableDatabase
                .query("SELECT state FROM pending_invite_ingress WHERE rawValue = ?", arrayOf(raw))
                .use { if (it.moveToFirst()) it.getString(0) else null }
        }
        state
    }

    @Test
    fun signedInviteLinkIsPresentedOnceAndATamperedOneIsRefused() = runBlocking {
        // A stored wallet is in place before the inbox is initialized.
        database.walletDao().upsert(WalletEntity("kaspa:me", "ab".repeat(32), "mainnet", 1L))
        inbox.initialize(context)

        // The display name is changed after signing, so the signature no longer matches the
        // content.
        val tampered = signedInvite("inv-tampered").copy(ownerDisplayName = "Eve").deepLink()
        inbox.offer(tampered)
        assertEquals("invalid", awaitIngressState(tampered))
        // A refused invite leaves no pending invite behind.
        assertNull(database.pendingContactInviteDao().getByInviteId("inv-tampered"))

        val invite = signedInvite("inv-good")
        inbox.offer(invite.deepLink())
        val presented = awaitRequest { it != null }!!
        assertEquals("inv-good", presented.inviteId)
        assertEquals(ContactInviteV2Mode.Public, presented.mode)
        assertEquals(ContactInviteDeepLinkDisposition.Pending, presented.disposition)

        // Dismissed, the same link opened again is reported as already dismissed, not offered anew.
        inbox.dismiss(presented.requestId)
        // Waiting for null first ensures the next non-null value comes from the second offer, not
        // the first.
        awaitRequest { it == null }
        inbox.offer(invite.deepLink())
        val again = awaitRequest { it != null }!!
        // The re-offered link maps to the same request, not a new one.
        assertEquals(presented.requestId, again.requestId)
        assertEquals(ContactInviteDeepLinkDisposition.AlreadyDismissed, again.disposition)
    }
}
