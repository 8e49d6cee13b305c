package com.alnemex.android.ui.wallet

import com.alnemex.android.MainActivity
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** An incoming contact request, stored as it arrives, accepted through its card; its chat opens. Through MainActivity with a stored wallet. */
@RunWith(RobolectricTestRunner::class)
class RequestAcceptTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun aStoredIncomingRequestIsAcceptedAndItsChatOpens() = with(host) {
        val own = wallet()
        val peer = peer().address
        runBlocking { requests.upsert(request("req-in", peer, own.address, "Alice", "pending")) }
        start()
        click(alnemexText("Offene Anfragen"))
        click(alnemexText("Annehmen"))
        repeat(500) { if (runBlocking { requests.get("req-in") }?.status != "accepted") frames() }
        assertEquals("accepted", runBlocking { requests.get("req-in") }?.status)
        click(alnemexText("Verlauf"))
        click(alnemexText("Zum Chat"))
        // The chat is open: its composer (the text counter) shows in place of the requests.
        waitFor { alnemexText("Offene Anfragen") !in texts() && texts().any { it.endsWith("/4000") } }
    }
}
