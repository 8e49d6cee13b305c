package com.alnemex.standins

/*
 * Stand-in for the Pulse board (https://push.board.example), as pulse/PulseFeedClient calls it.
 * It keeps the posts, replies and reactions that reach it, each checked against the Schnorr key in
 * the author's (actor's) Kaspa address over the exact key-sorted JSON the app signs, and answers the
 * feed, profile and detail reads from them, newest first, with an offset cursor.
 */

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class PulseBoard : JsonService() {
    private val posts = ArrayList<JSONObject>()
    /** postId → emoji → actor addresses. */
    private val reactions = HashMap<String, LinkedHashMap<String, MutableSet<String>>>()
    private val clientIds = HashMap<String, String>()
    private var revision = 0

    override fun route(request: StandInRequest): StandInResponse {
        val parts = request.path.removePrefix("/board/").split('/').map { java.net.URLDecoder.decode(it, "UTF-8") }
        val viewer = request.param("viewer_address")
        return ok(when {
            request.method == "GET" && request.path == "/board/feed" -> page(posts.filter { it.isNull("replyToPostId") }, request)
            request.method == "GET" && parts.size == 2 && parts[0] == "profile" ->
                page(posts.filter { it.isNull("replyToPostId") && it.getJSONObject("author").getString("address") == parts[1] }, request)
            request.method == "GET" && parts.size == 2 && parts[0] == "posts" -> detail(parts[1], viewer)
            request.method == "POST" && request.path == "/board/posts" -> JSONObject().put("post", view(create(request.json, null)))
            request.method == "POST" && parts.size == 3 && parts[0] == "posts" && parts[2] == "replies" -> {
                create(request.json, post(parts[1]).getString("id"))
                detail(parts[1], request.json.optString("authorAddress"))
            }
            request.method == "POST" && parts.size == 3 && parts[0] == "posts" && parts[2] == "reactions" -> react(parts[1], request.json)
            else -> notFound()
        })
    }

    private fun post(id: String) = posts.firstOrNull { it.getString("id") == id } ?: notFound()

    private fun create(body: JSONObject, replyTo: String?): JSONObject {
        val author = body.text("authorAddress")
        val content = body.text("contentText")
        if (content.length > 2000) refuse(413, "contentText too long", "too_long")
        if (replyTo != null && body.optString("replyToPostId") != replyTo) refuse(400, "replyToPostId does not name this post", "reply_mismatch")
        if (body.optJSONArray("attachments")?.length() ?: 0 > 0) refuse(400, "attachments are not supported", "attachments")
        verifySigned(author, body)
        clientIds[body.text("clientGeneratedId")]?.let { return post(it) }
        val post = JSONObject().put("id", "post_" + UUID.randomUUID()).put("author", JSONObject().put("address", author)
            .put("displayName", body.optString("authorDisplayName").trim().ifEmpty { author }))
            .put("contentText", content).put("primaryLinkUrl", body.opt("primaryLinkUrl") ?: JSONObject.NULL)
            .put("createdAt", body.text("createdAt")).put("replyToPostId", replyTo ?: JSONObject.NULL).put("network", body.optString("network"))
        posts.add(0, post)
        clientIds[body.getString("clientGeneratedId")] = post.getString("id")
        revision++
        return post
    }

    private fun verifySigned(address: String, body: JSONObject) {
        val unsigned = JSONObject(body.toString()).apply { remove("signature") }
        if (!KaspaAddressKeys.signedBy(address, canonicalJson(unsigned), body.text("signature"))) refuse(401, "signature does not verify for $address", "bad_signature")
    }

    private fun react(postId: String, body: JSONObject): JSONObject {
        val post = post(postId)
        val actor = body.text("actorAddress")
        verifySigned(actor, body)
        val actors = reactions.getOrPut(post.getString("id")) { LinkedHashMap() }.getOrPut(body.text("emoji")) { LinkedHashSet() }
        if (!actors.remove(actor)) actors += actor
        revision++
        return detail(postId, actor)
    }

    private fun view(post: JSONObject): JSONObject {
        val id = post.getString("id")
        return JSONObject(post.toString()).put("replyCount", posts.count { it.optString("replyToPostId") == id })
            .put("reactionCount", reactions[id]?.values?.sumOf { it.size } ?: 0)
    }

    private fun detail(postId: String, viewer: String?): JSONObject {
        val post = post(postId)
        val id = post.getString("id")
        return JSONObject().put("post", view(post))
            .put("replies", JSONArray(posts.filter { it.optString("replyToPostId") == id }.reversed().map(::view)))
            .put("reactions", JSONArray(reactions[id].orEmpty().filterValues { it.isNotEmpty() }.map { (emoji, actors) ->
                JSONObject().put("emoji", emoji).put("count", actors.size).put("includesCurrentUser", viewer in actors)
            }))
            .put("serverTime", Instant.now().toString())
    }

    private fun page(items: List<JSONObject>, request: StandInRequest): JSONObject {
        val limit = request.param("limit")?.toIntOrNull()?.coerceIn(1, 50) ?: 20
        val offset = request.param("cursor")?.toIntOrNull() ?: 0
        val page = items.drop(offset).take(limit)
        return JSONObject().put("items", JSONArray(page.map(::view)))
            .put("nextCursor", if (offset + page.size < items.size) (offset + page.size).toString() else JSONObject.NULL)
            .put("serverTime", Instant.now().toString()).put("feedRevision", revision.toString())
    }
}
