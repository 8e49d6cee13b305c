/*
 * Publishes register entries from two wallets and expects the app, started over the second one, to
 * list only the first one's name once its search is opened.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.MainActivity
import com.alnemex.android.chat.PublicContactRegisterPublishService
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The public register lists entries from the indexer stand-in, the own entry filtered out. Through MainActivity with a stored wallet. */
@RunWith(RobolectricTestRunner::class)
class PublicRegisterTest {
    private val host = RequestsTabDriver()

    @After
    fun stop() = host.close()

    @Test
    fun theRegisterListsAnotherWalletsEntryAndNotTheOwn() = with(host) {
        val publish = PublicContactRegisterPublishService()
        wallet()
        runBlocking { publish.publish(repository, "Bertram", null, true) }
        // The second wallet becomes the stored one that MainActivity starts over, so "Annika" is
        // the own entry.
        wallet()
        runBlocking { publish.publish(repository, "Annika", null, true) }
        start()
        click(alnemexText("Profile finden"))
        waitFor { "Bertram" in texts() }
        // This is checked only after Bertram shows, so the list has loaded when Annika's absence
        // is asserted.
        assertTrue("Annika" !in texts())
    }
}
