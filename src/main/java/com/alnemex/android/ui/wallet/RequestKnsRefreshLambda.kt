/*
 * Creates a KNS avatar materializer on the application context on each call and returns its
 * Boolean refresh result for one address on the given network.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.profile.AlneMexKnsAvatarMaterializer

/** Closure that delegates to AlneMexKnsAvatarMaterializer.refresh with a forced refresh. */
internal class RequestKnsRefreshLambda(
    private val context: Context,
    private val address: String,
    private val network: CoreNetwork
) {
    suspend operator fun invoke(): Boolean {
        val materializer = AlneMexKnsAvatarMaterializer(context.applicationContext)
        return materializer.refresh(address, network, true)
    }
}
