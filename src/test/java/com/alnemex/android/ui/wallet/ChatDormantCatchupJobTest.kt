package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactConnectionKind
import com.alnemex.android.db.ContactRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Dormant catch-up: Alice is an address-only contact (no push announces her messages); with the app
 * open, her message on the chain is caught up into her chat without any push or manual sync.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatDormantCatchupJobTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun anAddressOnlyPeersMessageIsCaughtUpWithoutAPush() = with(driver) {
        runBlocking { ContactRepository(database).upsertContact(peer, displayName = "Alice", displayNameSource = "manual", connectionKind = ContactConnectionKind.AddressOnly) }
        peerWrites("Hallo ohne Push")
        openChat()

        waitFor { "Hallo ohne Push" in texts() }
    }
}
