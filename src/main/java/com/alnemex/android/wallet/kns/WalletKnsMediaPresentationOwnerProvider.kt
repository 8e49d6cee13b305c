/*
 * Supplies the current communication owner; the coordinator rereads it after each external step.
 */
package com.alnemex.android.wallet.kns

interface WalletKnsMediaPresentationOwnerProvider {
    suspend fun currentCommunicationOwner(): WalletKnsResolvedOwner
}
