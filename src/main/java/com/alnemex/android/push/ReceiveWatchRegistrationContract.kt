package com.alnemex.android.push

import java.util.Locale
import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * Run [operation] up to [attempts] times, passing the attempt index.
 *
 * A failure is retried only while attempts remain and [shouldRetry] accepts
 * it; cancellation is always rethrown immediately.
 */
suspend fun <T> withFreshReceiveWatchRetry(
    attempts: Int = 2,
    shouldRetry: (Throwable) -> Boolean,
    operation: suspend (Int) -> T,
): T {
    require(attempts > 0) { "Receive-watch retry count must be positive" }
    var attempt = 0
    while (true) {
        try {
            return operation(attempt)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // Attempts are counted from 0. With the default of 2, the last failure is rethrown
            // without asking shouldRetry.
            if (attempt == attempts - 1 || !shouldRetry(error)) {
                throw error
            }
            attempt += 1
        }
    }
}

/**
 * Recognize expiry or replay of a receive-watch challenge or nonce anywhere
 * in an error's cause chain.
 */
fun isExpiredOrConsumedReceiveWatchChallenge(error: Throwable): Boolean {
    var current: Throwable? = error
    while (current != null) {
        val message = current.message.orEmpty().lowercase(Locale.ROOT)
        val mentionsChallenge = "challenge" in message || "nonce" in message
        val isTerminal = "expired" in message ||
            "consumed" in message ||
            "already used" in message ||
            "already_used" in message ||
            "outside its valid window" in message
        // Both must hold, so "nonce expired" matches but "token expired" alone does not.
        if (mentionsChallenge && isTerminal) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * Unlike getString, a number or boolean is not coerced here. An empty string is rejected too.
 */
internal fun JSONObject.strictString(key: String): String = requireNotNull(this[key] as? String) {
    "Invalid $key"
}.also { require(it.isNotEmpty()) { "Invalid $key" } }

internal fun JSONObject.strictBoolean(key: String): Boolean = requireNotNull(this[key] as? Boolean) {
    "Invalid $key"
}

internal fun JSONObject.strictLong(key: String): Long {
    val value = this[key]
    // Only integer box types pass, so 1.5 or the string "5" is rejected rather than truncated or
    // parsed.
    require(value is Byte || value is Short || value is Int || value is Long) { "Invalid $key" }
    return (value as Number).toLong()
}

fun String.isLowerHex(expectedBytes: Int): Boolean = length == expectedBytes * 2 &&
    all { it in '0'..'9' || it in 'a'..'f' }
