/*
 * Suspends until the client's warm-health wake channel yields a value, then returns true.
 */
package com.alnemex.android.wallet

private suspend fun awaitWarmHealthWake(): Boolean {
    KaspaGrpcNodeClient.warmHealthWake.receive()
    return true
}
