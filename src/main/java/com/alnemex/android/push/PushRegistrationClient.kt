package com.alnemex.android.push

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import org.json.JSONObject
import org.json.JSONTokener

/**
 * Walks the whole cause chain. The "unable to resolve host" text fallback checks only the
 * top-level message.
 */
internal fun isRetryablePushNetworkFailure(error: Throwable): Boolean {
    if (error.hasCause<UnknownHostException>()) return true
    if (error.hasCause<SocketTimeoutException>()) return true
    if (error.hasCause<ConnectException>()) return true
    if (error.hasCause<NoRouteToHostException>()) return true

    val message = error.message.orEmpty()
    return message.contains("unable to resolve host", ignoreCase = true)
}

/**
 * Matches by message text: some throwable in the chain must mention both HTTP 401 and the
 * challenge nonce.
 */
internal fun isChallengeNonceFailure(error: Throwable): Boolean {
    var current: Throwable? = error
    while (current != null) {
        val message = current.message.orEmpty()
        if (
            message.contains("HTTP 401", ignoreCase = true) &&
            message.contains("challenge nonce", ignoreCase = true)
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * Only a 503 from POST /v1/push/presence whose body is exactly that error counts.
 */
internal fun isAuthoritativeNoActivePushTarget(error: Throwable): Boolean {
    var current: Throwable? = error
    while (current != null) {
        val failure = current as? PushHttpException
        // The body must be exactly one JSON object holding only the "error" key.
        val errorObject = runCatching {
            val tokener = JSONTokener(failure?.responseExcerpt?.trim().orEmpty())
            val value = tokener.nextValue()
            val object_ = value as? JSONObject ?: return@runCatching null
            // nextClean returns 0 at end of input, so any trailing text rejects the body.
            if (tokener.nextClean() != 0.toChar() || object_.length() != 1 || !object_.has("error")) {
                null
            } else {
                object_.optString("error")
            }
        }.getOrNull()
        if (
            failure?.statusCode == 503 &&
            failure.method == "POST" &&
            failure.path == "/v1/push/presence" &&
            errorObject == "no active push target for direct presence hint"
        ) {
            return true
        }
        current = current.cause
    }
    return false
}

/**
 * Checks the receiver itself too; a null receiver gives false.
 */
private inline fun <reified T : Throwable> Throwable?.hasCause(): Boolean {
    var current: Throwable? = this
    while (current != null) {
        if (current is T) return true
        current = current.cause
    }
    return false
}
