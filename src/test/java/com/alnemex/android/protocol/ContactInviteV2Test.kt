package com.alnemex.android.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactInviteV2Test {
    @Test
    fun deepLinkCarriesTheInviteAndAMistypedHostIsRefused() {
        val invite = ContactInviteV2(
            mode = ContactInviteV2Mode.Live,
            inviteId = " inv-7 ",
            ownerAddress = "KASPA:QPOWNER",
            ownerIdentityPubkey = "ab".repeat(32),
            ownerDisplayName = "Ana",
            routeAliases = listOf("route-1", "route-1", " "),
            capabilities = listOf("chat"),
            autoAccept = true,
            createdAtMillis = 1_700_000_000_000,
            expiresAtMillis = 1_700_000_600_000,
            signature = "sig-1",
        )
        val link = invite.deepLink()
        assertTrue(link.startsWith("alnemex://contact-invite/v2?p="))

        val parsed = ContactInviteV2.parseDeepLink(link)!!
        // Equal canonical JSON means the normalization is already applied before encoding, not
        // only when parsing.
        assertEquals(invite.canonicalJson(), parsed.canonicalJson())
        assertEquals("kaspa:qpowner", parsed.ownerAddress)
        // The duplicate alias and the blank one are dropped, leaving one entry.
        assertEquals(listOf("route-1"), parsed.routeAliases)
        assertTrue(parsed.allowsAutoAccept)

        // Only the host differs by one letter, and that alone makes parseDeepLink return null.
        assertNull(ContactInviteV2.parseDeepLink(link.replace("//contact-invite/", "//contact-invites/")))
    }
}
