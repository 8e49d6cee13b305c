/*
 * Asks a new AlneMexKnsAvatarMaterializer to refresh the KNS avatar for one address on one
 * network.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.AlneMexKnsAvatarMaterializer

internal suspend fun refreshKnsAvatarAction(
    context: Context,
    normalizedAddress: String,
    network: CoreNetwork
) {
    // It gets the application context rather than the caller's context, which may be
    // shorter-lived.
    AlneMexKnsAvatarMaterializer(context.applicationContext)
        .refresh(
            normalizedAddress,
            network,
            false
        )
}
