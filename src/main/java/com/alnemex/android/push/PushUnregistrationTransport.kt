/*
 * Abstracts the two suspending calls for unregistration: fetching a challenge and sending the
 * payload.
 */
package com.alnemex.android.push

interface PushUnregistrationTransport {
    suspend fun createChallenge(): PushChallenge
    suspend fun unregister(payload: PushUnregistrationPayload)
}
