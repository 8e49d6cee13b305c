/*
 * Shared helpers for the groups fast feed. They provide a background IO scope, rethrowing of
 * coroutine cancellation buried in a cause chain, choice of the FCM token to use, and a hash
 * signature of a device's group registrations.
 */
package com.alnemex.android.groups

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * With SupervisorJob, a failing child job does not cancel this scope or its other jobs.
 */
internal val groupsFastFeedPendingWakeProcessScope =
    CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * A negative hint becomes null, while 0 is kept as a real count.
 */
fun publicDefaultMemberCountHintForLocalState(memberCountHint: Int): Int? =
    memberCountHint.takeIf { it >= 0 }

// Rethrows the first CancellationException found in the cause chain.
fun Throwable.throwIfGroupsFastFeedCancellation() {
    var current: Throwable? = this
    while (current != null) {
        if (current is CancellationException) throw current
        // takeIf ends the walk when an exception is its own cause.
        current = current.cause.takeIf { it !== current }
    }
}

/**
 * The current token wins whenever it is non-blank after trimming. Otherwise the trimmed supplied
 * token is returned, which may be empty.
 */
fun selectCurrentGroupsFcmToken(
    suppliedToken: String,
    currentToken: String?,
): String = currentToken?.trim()?.takeIf { it.isNotEmpty() } ?: suppliedToken.trim()

// SHA-256 over the normalized wallet, device, hashed token and sorted registrations.
fun groupsRegistrationSignature(
    wallet: String,
    deviceId: String,
    token: String,
    registrations: List<GroupsFastFeedRegistration>,
): String = sha256Hex(
    buildString {
        append(wallet.trim().lowercase(Locale.US))
        append('\n')
        append(deviceId.trim())
        append('\n')
        // Only a hash of the token enters the signature input.
        append(sha256Hex(token.trim()))
        // Sorting by the normalized group id makes list order irrelevant, so [B, a] and [a, B]
        // give the same signature.
        registrations
            .sortedBy { it.groupId.trim().lowercase(Locale.US) }
            .forEach { registration ->
                append('\n')
                append(registration.groupId.trim().lowercase(Locale.US))
                append(':')
                // A negative lastSeq is written as 0, so -5 and 0 give the same signature.
                append(registration.lastSeq.coerceAtLeast(0L))
                append(':')
                append(if (registration.notificationEnabled) '1' else '0')
            }
    },
)

internal fun String.cleanOrNull(): String? = trim().takeIf { it.isNotEmpty() }

internal fun sha256Hex(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { byte -> "%02x".format(byte) }

/**
 * The JvmName keeps this from clashing on the JVM with the extension above, since both take one
 * Throwable.
 */
@JvmName("throwIfGroupsFastFeedCancellationOf")
internal fun throwIfGroupsFastFeedCancellation(error: Throwable) = error.throwIfGroupsFastFeedCancellation()
