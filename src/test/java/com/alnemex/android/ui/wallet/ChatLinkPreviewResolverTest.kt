/*
 * Tests link previews in two steps. buildChatLinkPreview takes the URL out of a message text and
 * gives a model with url and domain. ChatLinkPreviewResolver.resolve then fetches that page from a
 * loopback server and reads its meta tags. The first test also covers entity decoding, whitespace
 * folding, a relative image and a remembered miss; the second checks parseMetaTags alone.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.LocalJsonServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatLinkPreviewResolverTest {
    private val page = """
        <html><head><title>Plain title</title>
        <meta property="og:title" content="Kaspa &amp; Chat">
        <meta name="description" content="  A   short
            summary ">
        <meta property="og:image" content="/img/cover.png">
        </head><body>…</body></html>
    """.trimIndent()

    @Test
    fun aLinkInAMessageResolvesToTheTitleSummaryAndImageOfItsPage() {
        // Paths other than the article and its image get 404 with an empty body; this is how
        // "/gone" becomes a miss.
        LocalJsonServer { _, path ->
            when (path) {
                "/article" -> 200 to page
                "/img/cover.png" -> 200 to "PNGDATA"
                else -> 404 to ""
            }
        }.use { server ->
            val model = buildChatLinkPreview("schau mal (${server.baseUrl}/article)")!!
            // The URL sits inside parentheses in the text, so the closing ')' must not end up in
            // model.url.
            assertEquals("${server.baseUrl}/article", model.url)
            assertEquals("localhost", model.domain)

            val resolved = ChatLinkPreviewResolver.resolve(model)!!
            // og:title is used over the plain <title>, and &amp; is decoded to &.
            assertEquals("Kaspa & Chat", resolved.title)
            // Runs of spaces and the line break fold to single spaces, and both ends are trimmed.
            assertEquals("A short summary", resolved.description)
            // The relative og:image is fetched against the page address.
            assertArrayEquals("PNGDATA".toByteArray(), resolved.imageBytes)

            // A page that is not there gives no preview, and the miss is remembered: no second fetch.
            val missing = buildChatLinkPreview("${server.baseUrl}/gone")!!
            assertNull(ChatLinkPreviewResolver.resolve(missing))
            assertNull(ChatLinkPreviewResolver.resolve(missing))
            assertEquals(1, server.requests.count { it.startsWith("GET /gone") })
        }
    }

    @Test
    fun metaTagsQuotedWithApostrophesAreRead() {
        // Only the quote character differs from the page above, so this checks that single-quoted
        // attributes parse the same way.
        assertEquals("Kaspa", parseMetaTags("<meta property='og:title' content='Kaspa'>")["og:title"])
    }
}
