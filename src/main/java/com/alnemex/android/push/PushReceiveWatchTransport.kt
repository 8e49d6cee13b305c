/*
 * Abstracts the network side of receive-watch changes: a challenge is fetched first, and its nonce
 * goes into a signed snapshot that is then put or deleted.
 */
package com.alnemex.android.push

interface PushReceiveWatchTransport {
    suspend fun createChallenge(): PushChallenge
    suspend fun putReceiveWatch(
        request: PushReceiveWatchMutationRequest,
    ): ReceiveWatchRegistrationAck
    suspend fun deleteReceiveWatch(
        request: PushReceiveWatchMutationRequest,
    ): ReceiveWatchRegistrationAck
}
