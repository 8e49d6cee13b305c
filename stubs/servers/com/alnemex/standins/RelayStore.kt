package com.alnemex.standins

/*
 * Stand-in for the media relay's HTTP side (the trial routes us-direct.relay.example,
 * logical-eu.relay.example, eu-bypass.relay.example and storage2.media-relay.example, or a
 * BuildConfig ALNEMEX_RELAY_BASE_URL), as chat/AlneMexRelayMediaClient calls it: PUT stores the
 * client-encrypted object under its path, GET answers it, DELETE removes it, HEAD on a base answers
 * 200 (the route probe). With a username set, every call needs that Basic authorization. Objects
 * expire after the retention days. The SFTP side is not stood in for.
 */

import java.util.Base64

class RelayStore(private val username: String = "", private val password: String = "", private val retentionDays: Int = 7) : JsonService() {
    private class Blob(val bytes: ByteArray, val storedAt: Long)
    private val blobs = HashMap<String, Blob>()

    override fun route(request: StandInRequest): StandInResponse {
        if (username.isNotEmpty()) {
            val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
            if (request.header("Authorization") != expected) refuse(401, "relay credentials missing or wrong", "unauthorized")
        }
        val now = System.currentTimeMillis()
        blobs.entries.removeIf { it.value.storedAt + retentionDays * 86_400_000L < now }
        val key = "${request.header("Host")}${request.path}"
        return when (request.method) {
            "PUT" -> {
                if (request.body.isEmpty()) refuse(400, "empty upload", "empty")
                if (request.body.size > maxBytes) refuse(413, "object too large", "too_large")
                blobs[key] = Blob(request.body, now)
                StandInResponse(201, ByteArray(0))
            }
            "GET" -> StandInResponse(200, blobs[key]?.bytes ?: notFound(), "application/octet-stream")
            "DELETE" -> StandInResponse(if (blobs.remove(key) != null) 204 else 404, ByteArray(0))
            "HEAD" -> StandInResponse(200, ByteArray(0))
            else -> notFound()
        }
    }

    private companion object {
        const val maxBytes = 64 * 1024 * 1024
    }
}
