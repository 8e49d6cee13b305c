/*
 * Declares suspending register and unregister calls that both return FastPushRegisterResult, so
 * callers handle either outcome through one type.
 */
package com.alnemex.android.fast

interface FastPushRegistrationTransport {
    suspend fun register(request: FastPushRegisterRequest): FastPushRegisterResult
    suspend fun unregister(request: FastPushUnregisterRequest): FastPushRegisterResult
}
