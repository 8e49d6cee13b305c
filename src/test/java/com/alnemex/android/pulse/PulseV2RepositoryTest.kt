/*
 * Builds a persistent Pulse V2 repository over the legacy remote client and a loopback server,
 * refreshes the feed, reads the same request from the cache and checks that a blank post is
 * refused. The server's request log counts network calls, so the order matters: one request comes
 * from the refresh and none from the cache read or the refused post.
 */
package com.alnemex.android.pulse

import org.robolectric.RuntimeEnvironment
import com.alnemex.android.LocalJsonServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PulseV2RepositoryTest {
    @Test
    fun refreshedFeedIsCachedAndAnEmptyDraftIsRejectedBeforeSending() = runBlocking {
        LocalJsonServer { _, _ ->
            200 to """{"items":[{"id":"p1","author":{"address":"kaspa:abc","displayName":"Ann"},
                "contentText":"hello","createdAt":"2026-01-01T00:00:00Z"}],"nextCursor":null}"""
        }.use { server ->
            val repository = PulseV2RepositoryFactory.makePersistentRepository(
                RuntimeEnvironment.getApplication(),
                PulseV2LegacyRemoteClient(PulseFeedClient(server.baseUrl)),
            )
            val request = PulseV2FeedRequest(PulseV2FeedScope.All, "kaspa:me", "mainnet")
            val refreshed = repository.refreshFeed(request)
            assertEquals(PulseV2RefreshResult.Source.RemoteFull, refreshed.source)
            assertEquals(listOf("p1"), refreshed.snapshot.page.items.map { it.stableId })

            // The cached read is non-null only because the refresh before it stored the page under
            // this same request.
            val cached = repository.loadCachedFeed(request)
            assertNotNull(cached)
            cached!!
            assertEquals(PulseV2RefreshResult.Source.Cache, cached.source)
            assertEquals("hello", cached.snapshot.page.items.single().normalizedContentText)

            // Mistake: a whitespace-only post is refused before any request goes out.
            try {
                repository.submitPost(request, PulseV2PostMutation(contentText = "   "))
                fail("empty draft accepted")
            } catch (expected: PulseV2InvalidMutationException) {
                assertEquals(1, server.requests.size)
            }
        }
    }

    @Test
    fun aLinkAmongWordsIsThePostsPrimaryLink() {
        // The URL ends at the line break, so the word after it is not part of the link.
        assertEquals("https://kaspa.org", pulseV2PrimaryUrl("read https://kaspa.org\ntoday"))
    }
}
