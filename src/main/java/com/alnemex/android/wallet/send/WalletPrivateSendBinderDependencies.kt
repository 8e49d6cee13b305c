/*
 * Groups the two suspend operations a binder needs: loading a binding snapshot and claiming a
 * change address for a binding, which yields the claimed entity or null.
 */
package com.alnemex.android.wallet.send

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.WalletAddressRegistry
import com.alnemex.android.wallet.WalletPrivateAddressBranch

class WalletPrivateSendBinderDependencies(
    val loadSnapshot: suspend () -> WalletPrivateSendBindingSnapshot,
    val claimChange: suspend (WalletPrivateSendChangeBinding) -> WalletAddressEntity?,
) {
    companion object {
        /**
         * Claims on the Change branch by the binding's wallet root id, expecting its address; the
         * registry's result, null included, passes through unchanged.
         */
        fun localRegistry(
            loadSnapshot: suspend () -> WalletPrivateSendBindingSnapshot,
            registry: WalletAddressRegistry,
        ): WalletPrivateSendBinderDependencies = WalletPrivateSendBinderDependencies(
            loadSnapshot = loadSnapshot,
            claimChange = { binding ->
                registry.claimPoolAddress(
                    walletRootId = binding.walletRootId,
                    branch = WalletPrivateAddressBranch.Change,
                    expectedAddress = binding.address,
                )
            },
        )
    }
}
