/*
 * Serves one canned feed page from a loopback JSON server, fetches it with PulseFeedClient and
 * checks how the item fields are cleaned. It then checks that fetchAuthorFeed refuses a blank
 * author without reaching the server, using the server's request log as the count.
 */
package com.alnemex.android.pulse

import com.alnemex.android.LocalJsonServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PulseFeedClientTest {
    @Test
    fun fetchesFeedFromLoopbackServerAndRejectsBlankAuthor() = runBlocking {
        LocalJsonServer { _, _ ->
            200 to """{"items":[{"id":" p1 ","author":{"address":"kaspa:abc","displayName":null},
                "contentText":"hello","createdAt":"2026-01-01T00:00:00Z","replyCount":2}],
                "nextCursor":"c2","feedRevision":"null"}"""
        }.use { server ->
            val client = PulseFeedClient(server.baseUrl)
            val page = client.fetchFeed(limit = 100, cursor = "  ")
            assertEquals(listOf("GET /board/feed"), server.requests)
            val post = page.items.single()
            // The id " p1 " comes back trimmed.
            assertEquals("p1", post.id)
            // displayName is null in the JSON, so the author's address is used as the name.
            assertEquals("kaspa:abc", post.author.displayName)
            assertEquals(2, post.replyCount)
            assertEquals("c2", page.nextCursor)
            // feedRevision arrives as the text "null" and is read as no revision.
            assertNull(page.feedRevision)

            // Mistake: a blank author address fails before any request is sent.
            try {
                client.fetchAuthorFeed("   ")
                fail("blank author accepted")
            } catch (expected: IllegalArgumentException) {
                assertTrue(server.requests.size == 1)
            }
        }
    }
}
