/*
 * Talks to the Pulse board HTTP API. Suspend methods build a path with URL-encoded query values,
 * run a blocking request on the IO dispatcher, and turn the JSON reply into feed pages, post
 * details or single posts. Every call goes through requestJson, which sends an optional JSON body
 * and throws IOException on any non-2xx status. The companion builds the canonical strings a
 * caller signs before filling a payload's signature, along with ids and timestamps for those
 * payloads. The same values must go into both the signed string and the payload the JSON body is
 * built from.
 */
package com.alnemex.android.pulse

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Instant
import java.util.Locale
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * The attachments field is always an empty array here, matching the fixed attachments in the
 * signed message. Null optionals are written as JSONObject.NULL, so the key is present with a JSON
 * null, just as the signed text writes null.
 */
private fun PulseCreatePostPayload.toJson(): JSONObject {
  return JSONObject()
    .put("authorAddress", authorAddress)
    .put("authorDisplayName", authorDisplayName)
    .put("contentText", contentText)
    .put("attachments", JSONArray())
    .put("replyToPostId", replyToPostId ?: JSONObject.NULL)
    .put("primaryLinkUrl", primaryLinkUrl ?: JSONObject.NULL)
    .put("createdAt", createdAt)
    .put("clientGeneratedId", clientGeneratedId)
    .put("signature", signature)
    .put("network", network)
}

/**
 * Carries the same five values that canonicalReactionSignableMessage signs, plus the signature.
 */
private fun PulseReactionPayload.toJson(): JSONObject {
  return JSONObject()
    .put("actorAddress", actorAddress)
    .put("emoji", emoji)
    .put("createdAt", createdAt)
    .put("clientGeneratedId", clientGeneratedId)
    .put("signature", signature)
    .put("network", network)
}

/**
 * Paths are appended directly and start with a slash, so a baseUrl passed in should not end in
 * one; only the default literal is trimmed.
 */
class PulseFeedClient(
    private val baseUrl: String = "https://push.board.example".trimEnd('/'),
) {
    suspend fun fetchFeed(
        limit: Int = 20,
        cursor: String? = null,
        viewerAddress: String? = null,
    ): PulseFeedPage = withContext(Dispatchers.IO) {
        val path = buildString {
            append("/board/feed")
            append("?mode=latest&limit=")
            // The limit is clamped, so 0 becomes 1 and 100 becomes 50.
            append(limit.coerceIn(1, 50))
            // A null or blank cursor adds no parameter, and a present value is trimmed and
            // URL-encoded.
            cursor?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
                append("&cursor=")
                append(URLEncoder.encode(value, Charsets.UTF_8.name()))
            }
            viewerAddress?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
                append("&viewer_address=")
                append(URLEncoder.encode(value, Charsets.UTF_8.name()))
            }
        }
        parseFeedPage(requestJson(path))
    }

    suspend fun fetchAuthorFeed(
        authorAddress: String,
        limit: Int = 30,
        cursor: String? = null,
        viewerAddress: String? = null,
    ): PulseFeedPage = withContext(Dispatchers.IO) {
        val cleanAddress = authorAddress.trim()
        // A blank address throws IllegalArgumentException before any network call.
        require(cleanAddress.isNotEmpty()) { "Pulse Autor fehlt." }
        val path = buildString {
            append("/board/profile/")
            append(URLEncoder.encode(cleanAddress, Charsets.UTF_8.name()))
            append("?limit=")
            // The same clamp applies here, so the default of 30 is sent as is.
            append(limit.coerceIn(1, 50))
            cursor?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
                append("&cursor=")
                append(URLEncoder.encode(value, Charsets.UTF_8.name()))
            }
            viewerAddress?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
                append("&viewer_address=")
                append(URLEncoder.encode(value, Charsets.UTF_8.name()))
            }
        }
        parseFeedPage(requestJson(path))
    }

    suspend fun fetchPostDetail(
        postId: String,
        viewerAddress: String? = null,
    ): PulsePostDetail = withContext(Dispatchers.IO) {
        val cleanPostId = postId.trim()
        require(cleanPostId.isNotEmpty()) { "Pulse Post-ID fehlt." }
        val path = buildString {
            append("/board/posts")
            append('/')
            append(URLEncoder.encode(cleanPostId, Charsets.UTF_8.name()))
            // This is the only query parameter here, so it starts with a question mark rather than
            // an ampersand.
            viewerAddress?.trim()?.takeIf { it.isNotEmpty() }?.let { value ->
                append("?viewer_address=")
                append(URLEncoder.encode(value, Charsets.UTF_8.name()))
            }
        }
        parsePostDetail(requestJson(path))
    }

    suspend fun createTextPost(payload: PulseCreatePostPayload): PulsePost = withContext(Dispatchers.IO) {
        val response = requestJson("/board/posts", method = "POST", body = payload.toJson())
        // Accepts the created post either wrapped under a "post" key or as the top-level object.
        parsePost(response.optJSONObject("post") ?: response)
    }

    /**
     * Unlike createTextPost, the reply response is parsed as a full post detail with a required
     * "post" object.
     */
    suspend fun createTextReply(postId: String, payload: PulseCreatePostPayload): PulsePostDetail = withContext(Dispatchers.IO) {
        val cleanPostId = postId.trim()
        require(cleanPostId.isNotEmpty()) { "Pulse Post-ID fehlt." }
        parsePostDetail(
            requestJson(
                path = "/board/posts/$cleanPostId/replies",
                method = "POST",
                body = payload.toJson(),
            )
        )
    }

    suspend fun toggleReaction(
        postId: String,
        payload: PulseReactionPayload,
    ): PulsePostDetail = withContext(Dispatchers.IO) {
        val cleanPostId = postId.trim()
        require(cleanPostId.isNotEmpty()) { "Pulse Post-ID fehlt." }
        parsePostDetail(
            requestJson(
                path = "/board/posts/$cleanPostId/reactions",
                method = "POST",
                body = payload.toJson(),
            )
        )
    }

    /**
     * Blocking network call; each public method runs it inside withContext(Dispatchers.IO).
     */
    private fun requestJson(path: String, method: String = "GET", body: JSONObject? = null): JSONObject {
        val connection = (URL(baseUrl + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "AlneMex-Android/1.1.0")
            // doOutput and the content type are set only when a body exists, so GET requests never
            // open an output stream.
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
        }
        try {
            if (body != null) {
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            // Reading responseCode sends the request and waits for the status line, so the body
            // must already be written.
            val code = connection.responseCode
            // errorStream may be null on failure; the null-safe read with orEmpty then gives an
            // empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                // The exception message carries at most the first 300 characters of the response;
                // for example, a 500 reply with a long HTML page is cut to 300 characters.
                throw IOException("Pulse API $method $path failed with HTTP $code: ${response.take(300)}")
            }
            // An empty or non-object 2xx body makes the JSONObject constructor throw
            // JSONException.
            return JSONObject(response)
        } finally {
            // Runs on success, HTTP error and exceptions alike, so the connection is released on
            // every path.
            connection.disconnect()
        }
    }

    companion object {
        // Keys are written in a fixed, sorted order; the result is the message to sign.
        fun canonicalCreatePostSignableMessage(
            authorAddress: String,
            authorDisplayName: String,
            contentText: String,
            createdAt: String,
            clientGeneratedId: String,
            network: String,
            replyToPostId: String? = null,
            primaryLinkUrl: String? = null,
        ): String {
            // The keys appear in alphabetical order with no spaces. JSONObject.quote escapes
            // quotes and control characters, and an absent optional is the bare word null, so
            // replyToPostId = null yields "replyToPostId":null.
            return buildString {
                append('{')
                append("\"attachments\":[],")
                append("\"authorAddress\":").append(JSONObject.quote(authorAddress)).append(',')
                append("\"authorDisplayName\":").append(JSONObject.quote(authorDisplayName)).append(',')
                append("\"clientGeneratedId\":").append(JSONObject.quote(clientGeneratedId)).append(',')
                append("\"contentText\":").append(JSONObject.quote(contentText)).append(',')
                append("\"createdAt\":").append(JSONObject.quote(createdAt)).append(',')
                append("\"network\":").append(JSONObject.quote(network)).append(',')
                append("\"primaryLinkUrl\":").append(primaryLinkUrl?.let { JSONObject.quote(it) } ?: "null").append(',')
                append("\"replyToPostId\":").append(replyToPostId?.let { JSONObject.quote(it) } ?: "null")
                append('}')
            }
        }

        /**
         * Builds the reaction message with the same rules: alphabetical keys, quoted values and no
         * whitespace.
         */
        fun canonicalReactionSignableMessage(
            actorAddress: String,
            emoji: String,
            createdAt: String,
            clientGeneratedId: String,
            network: String,
        ): String {
            return buildString {
                append('{')
                append("\"actorAddress\":").append(JSONObject.quote(actorAddress)).append(',')
                append("\"clientGeneratedId\":").append(JSONObject.quote(clientGeneratedId)).append(',')
                append("\"createdAt\":").append(JSONObject.quote(createdAt)).append(',')
                append("\"emoji\":").append(JSONObject.quote(emoji)).append(',')
                append("\"network\":").append(JSONObject.quote(network))
                append('}')
            }
        }

        /**
         * Random UUID in lowercase form, with Locale.ROOT so the casing does not depend on the
         * device locale.
         */
        fun newClientGeneratedId(): String = UUID.randomUUID().toString().lowercase(Locale.ROOT)

        /**
         * ISO-8601 UTC instant ending in Z, the same string for both the signed message and the
         * payload.
         */
        fun nowTimestamp(): String = Instant.now().toString()

        /**
         * A missing "items" array gives an empty list, while a non-object element makes
         * getJSONObject throw.
         */
        fun parseFeedPage(json: JSONObject): PulseFeedPage {
            val items = json.optJSONArray("items")
            return PulseFeedPage(
                items = buildList {
                    if (items != null) {
                        for (index in 0 until items.length()) {
                            add(parsePost(items.getJSONObject(index)))
                        }
                    }
                },
                nextCursor = json.optString("nextCursor").cleanOrNull(),
                serverTime = json.optString("serverTime").cleanOrNull(),
                feedRevision = json.optString("feedRevision").cleanOrNull(),
            )
        }

        /**
         * A missing "post" object throws JSONException, whereas missing replies or reactions only
         * give empty lists.
         */
        fun parsePostDetail(json: JSONObject): PulsePostDetail {
            val replies = json.optJSONArray("replies")
            val reactions = json.optJSONArray("reactions")
            return PulsePostDetail(
                post = parsePost(json.getJSONObject("post")),
                replies = buildList {
                    if (replies != null) {
                        for (index in 0 until replies.length()) {
                            add(parsePost(replies.getJSONObject(index)))
                        }
                    }
                },
                reactions = buildList {
                    if (reactions != null) {
                        for (index in 0 until reactions.length()) {
                            val item = reactions.getJSONObject(index)
                            add(
                                PulseReaction(
                                    emoji = item.optString("emoji").trim(),
                                    count = item.optInt("count", 0),
                                    includesCurrentUser = item.optBoolean("includesCurrentUser", false),
                                )
                            )
                        }
                    }
                },
                serverTime = json.optString("serverTime").cleanOrNull(),
            )
        }

        private fun parsePost(json: JSONObject): PulsePost {
            // A missing author object becomes an empty one, so the address and display name end up
            // blank rather than null.
            val author = json.optJSONObject("author") ?: JSONObject()
            return PulsePost(
                id = json.optString("id").trim(),
                author = PulseAuthor(
                    address = author.optString("address").trim(),
                    displayName = author.optString("displayName").cleanOrNull() ?: author.optString("address").trim(),
                ),
                contentText = json.optString("contentText").trim(),
                primaryLinkUrl = json.optString("primaryLinkUrl").cleanOrNull(),
                createdAt = json.optString("createdAt").trim(),
                replyCount = json.optInt("replyCount", 0),
                reactionCount = json.optInt("reactionCount", 0),
            )
        }

        /**
         * optString yields "" for a missing key and the text "null" for a JSON null, so both cases
         * map to Kotlin null here; for example, " null " becomes null.
         */
        private fun String.cleanOrNull(): String? = trim().takeIf { it.isNotEmpty() && it != "null" }
    }
}
