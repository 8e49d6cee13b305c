package com.alnemex.android.auth

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthLinkTest {
    @Test
    fun scannedWebChallengeLinkYieldsTicketAndUnsafeTicketIsRefused() {
        val link = AuthLink.fromRaw(
            "https://pos.vendor.example/api/auth/device-login/T-42/challenge",
            AuthLinkSource.QrCode,
        )
        assertTrue(link.isRecognized)
        assertEquals("T-42", link.ticket)

        val unsafe = AuthLink.fromRaw(
            "https://pos.vendor.example/api/auth/device-login/a%2F..%2Fb/challenge",
            AuthLinkSource.QrCode,
        )
        assertFalse(unsafe.isRecognized)
        assertNull(unsafe.ticket)
    }
}
