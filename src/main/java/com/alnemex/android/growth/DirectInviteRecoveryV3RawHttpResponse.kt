/*
 * Wraps one HTTP reply whose headers are frozen at construction and matched ignoring case; closing
 * releases the body, then runs the callback even if that throws.
 */
package com.alnemex.android.growth

import java.io.Closeable
import java.io.InputStream

class DirectInviteRecoveryV3RawHttpResponse(
    val statusCode: Int,
    val finalUrl: String,
    headers: Map<String, List<String>>,
    val body: InputStream,
    private val closeResponse: () -> Unit = {},
) : Closeable {
    // Copies the map and each value list, so later edits by the caller aren't seen.
    private val frozenHeaders = headers.mapValues { (_, values) -> values.toList() }

    fun headerValues(name: String): List<String> = frozenHeaders.entries
        .filter { (key, _) -> key.equals(name, ignoreCase = true) }
        .flatMap { it.value }

    override fun close() {
        try {
            body.close()
        } finally {
            closeResponse()
        }
    }
}
