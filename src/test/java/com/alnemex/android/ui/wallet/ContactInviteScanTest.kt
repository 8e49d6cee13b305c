/*
 * Tests that scanning a contact invite code delivers it to ContactInviteDeepLinkInbox, driving
 * MainActivity through RequestsTabDriver. The test grants the camera permission, stores a wallet
 * and starts the app. It then builds a public invite signed with a peer's key and taps the scan
 * call to action. Finally it hands the invite's deep link to the scanner session's result
 * callback, as a camera detection would.
 */
package com.alnemex.android.ui.wallet

import android.Manifest
import com.alnemex.android.MainActivity
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.protocol.ContactInviteV2
import com.alnemex.android.protocol.ContactInviteV2Mode
import com.alnemex.android.protocol.ContextualAliasPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A scanned contact invite code reaches the invite inbox. Through MainActivity with a stored wallet. */
@RunWith(RobolectricTestRunner::class)
class ContactInviteScanTest {
    /**
     * The driver is closed after each test.
     */
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aScannedInviteCodeReachesTheInviteInbox() = with(host) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        wallet()
        start()
        val owner = peer()
        val now = System.currentTimeMillis()
        // The expiry is 86,400,000 ms after creation, so the invite is valid for 24 hours.
        val unsigned = ContactInviteV2(
            mode = ContactInviteV2Mode.Public, inviteId = "inv-scan", ownerAddress = owner.address,
            ownerIdentityPubkey = owner.publicKeyHex, ownerDisplayName = "Alice", capabilities = listOf("chat"),
            routeAliases = listOfNotNull(ContextualAliasPolicy.contactRequestInboxAlias(owner.address), ContextualAliasPolicy.modernReceiverBaseAlias(owner.address)),
            createdAtMillis = now, expiresAtMillis = now + 86_400_000L,
        )
        // The Schnorr signature over the canonical JSON is what makes the invite acceptable.
        val invite = unsigned.copy(signature = NativeAlneMexCore.signRawUtf8Schnorr(owner.privateKeyHex, unsigned.signableCanonicalJson()))
        click(copy.get(ContactProfileHubTextKey.CtaScanQr))
        // The camera's detection is the scanner session's result callback.
        scannerCallback()(invite.deepLink())
        // Advances up to 300 frames and stops once the inbox shows a request; if none arrives, the
        // assertion below fails.
        repeat(300) { if (ContactInviteDeepLinkInbox.requests.value == null) frames() }
        assertEquals("inv-scan", ContactInviteDeepLinkInbox.requests.value?.inviteId)
    }
}
