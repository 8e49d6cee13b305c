/*
 * Suspending transport calls: one fetches a challenge for a device token, the other two send put
 * or delete mutation requests and return a registration acknowledgement.
 */
package com.alnemex.android.fast

import com.alnemex.android.push.ReceiveWatchRegistrationAck

internal interface FastReceiveWatchTransport {
    suspend fun createReceiveWatchChallenge(deviceToken: String): FastReceiveWatchChallenge
    suspend fun putReceiveWatch(request: FastReceiveWatchMutationRequest): ReceiveWatchRegistrationAck
    suspend fun deleteReceiveWatch(request: FastReceiveWatchMutationRequest): ReceiveWatchRegistrationAck
}
