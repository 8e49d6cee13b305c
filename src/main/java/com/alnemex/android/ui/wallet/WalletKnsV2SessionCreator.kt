/*
 * Wraps createWalletKnsV2Session in a suspend call that turns any thrown failure into a null
 * result.
 */
package com.alnemex.android.ui.wallet

import android.content.Context

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.kns.WalletKnsV2Session
import com.alnemex.android.wallet.kns.createWalletKnsV2Session

/**
 * Creates the v2 session, returning null when creation fails.
 */
internal class WalletKnsV2SessionCreator(
    private val context: Context,
    private val repository: WalletRepository,
    private val configuration: WalletV2FeatureConfiguration,
    private val network: CoreNetwork
) {
    /**
     * runCatching catches every Throwable from creation, so callers see only null and not the
     * cause of the failure.
     */
    suspend operator fun invoke(): WalletKnsV2Session? = runCatching {
        // Passes the application context so the created session does not hold the injected
        // context.
        createWalletKnsV2Session(
            context = context.applicationContext,
            repository = repository,
            configuration = configuration,
            network = network
        )
    }.getOrNull()
}
