/*
 * Turns an event's encrypted body into plaintext through the provider. It returns null when the
 * ciphertext or any context field is missing, or when decryption fails.
 */
package com.alnemex.android.groups

import com.alnemex.android.protocol.AlneMexGroupsV2AesGcmBodyCryptoProvider
import com.alnemex.android.protocol.AlneMexGroupsV2BodyCryptoContext
import com.alnemex.android.protocol.AlneMexGroupsV2Event
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun materializeBody(
    storedEvent: GroupsFastFeedStoredEvent,
    provider: AlneMexGroupsV2AesGcmBodyCryptoProvider,
    event: AlneMexGroupsV2Event,
): String? {
    val ciphertext = event.bodyCiphertext ?: return null
    // A null epoch, membership version or body kind ends the function with null before the
    // provider is called.
    val context = AlneMexGroupsV2BodyCryptoContext(
        groupId = event.groupId,
        eventId = event.eventId,
        epochId = event.epochId ?: return null,
        membershipVersion = event.membershipVersion?.toInt() ?: return null,
        bodyKind = event.bodyKind ?: return null,
    )
    return runCatching { provider.decryptBody(ciphertext, context) }.getOrElse {
        // Cancellation is rethrown so that coroutine cancellation still propagates, while any
        // other failure becomes null.
        if (it is CancellationException) throw it
        null
    }
}
