/*
 * Resolves the owner from the operation repository, always with the CommunicationIdentity
 * selection; errors propagate to the coordinator.
 */
package com.alnemex.android.wallet.kns

internal class WalletKnsMediaPresentationRepositoryOwnerProvider(
    private val repository: WalletKnsOperationRepository
) : WalletKnsMediaPresentationOwnerProvider {
    override suspend fun currentCommunicationOwner(): WalletKnsResolvedOwner =
        repository.walletV2KnsResolvedOwner(WalletKnsOwnerSelection.CommunicationIdentity)
}
