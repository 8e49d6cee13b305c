/*
 * Replaces the display name in a wallet's local profile: the name is normalized by the policy, the
 * stored settings for the wallet's address are loaded, and a copy with only displayName changed is
 * saved and returned.
 */
package com.alnemex.android.growth

import android.content.Context
import com.alnemex.android.profile.AlneMexLocalProfileSettings
import com.alnemex.android.profile.AlneMexProfileDisplayNamePolicy
import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.wallet.WalletSummary

internal class GrowthDirectInviteProfileService(
    context: Context
) {
    private val appContext = context.applicationContext

    fun saveDisplayName(wallet: WalletSummary, displayName: String): AlneMexLocalProfileSettings {
        // A null result from normalize throws before the store is created, so nothing is loaded or
        // saved.
        val normalized = AlneMexProfileDisplayNamePolicy.normalize(displayName)
            ?: throw IllegalArgumentException("AlneMex profile name is invalid.")
        val store = AlneMexProfileStore(appContext, wallet.address)
        val current = store.loadLocal(wallet.address)
        return store.saveLocal(wallet.address, current.copy(displayName = normalized))
    }
}
