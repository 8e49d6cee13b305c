/*
 * Sends a prepared rotation delivery, suspending until the implementation finishes.
 */
package com.alnemex.android.wallet.identity

interface WalletIdentityRotationDeliveryTransport {
    suspend fun send(delivery: PreparedWalletIdentityRotationDelivery)
}
