package com.alnemex.android.ui.wallet

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.MainActivity
import com.alnemex.android.clickNearest
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Your own invite shown as a QR, a contact saved by address under its name through the Requests tab, and an address that is not a Kaspa address or a mistyped one refused. Through MainActivity with a stored wallet. */
@RunWith(RobolectricTestRunner::class)
class HomeRequestsTabTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aNonKaspaOrMistypedAddressIsRefusedAndAKaspaAddressIsSavedUnderItsNameWithItsRequestInTheOutbox() = with(host) {
        wallet()
        start()
        val peer = peer().address
        click(copy.get(ContactProfileHubTextKey.HubTitle))
        // Your own live invite: its QR tile opens the signed code full screen.
        clickTag(ContactProfileHubActionId.ChooseExistingAlneMex.testTag)
        clickTag(ContactProfileHubActionId.ShowLiveQr.testTag)
        val qr = listOf(copy.get(ContactProfileHubTextKey.InstantQrAccessibility))
        await { it.config.getOrNull(SemanticsProperties.ContentDescription) == qr && it.config.getOrNull(SemanticsActions.OnClick) == null }
        click(alnemexText("Schließen"))
        clickNearest(await { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf(alnemexText("Zurueck")) })
        clickTag(ContactProfileHubActionId.ChooseAddressKns.testTag)
        type(ContactProfileHubActionId.EnterAddressKns.testTag, "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq")
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        awaitShown(copy.get(ContactProfileHubTextKey.AddressInvalid))
        // A mistyped Kaspa address fails the check, and saving it stores no contact.
        type(ContactProfileHubActionId.EnterAddressKns.testTag, "kaspatest:qqqnotanaddress")
        clickTag(ContactProfileHubActionId.CheckAddress.testTag)
        awaitShown(copy.get(ContactProfileHubTextKey.AddressInvalid))
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        awaitShown(copy.get(ContactProfileHubTextKey.AddressInvalid))
        assertEquals(null, runBlocking { database.contactDao().get("kaspatest:qqqnotanaddress") })

        type(ContactProfileHubActionId.EnterAddressKns.testTag, peer)
        typeInto(alnemexText("Name"), "Bob")
        clickTag(ContactProfileHubActionId.SaveAddressOnly.testTag)
        // The request is in the outbox, or already broadcast to the node stand-in.
        val sent = {
            runBlocking { database.outboxMessageDao().listOutbox() }.any { it.conversationId == conversationIdForAddress(peer) } ||
                standIns.ledger.accepted().any { tx -> tx.outputAddresses.any { it == peer } }
        }
        repeat(500) { if (!sent()) frames() }
        assertEquals("Bob", runBlocking { database.contactDao().get(peer) }?.displayName)
        assertTrue(sent())
    }
}
