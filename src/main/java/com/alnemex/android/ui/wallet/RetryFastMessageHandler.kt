/*
 * Packs everything a fast-message retry needs into one callable. The context, coroutine scope,
 * wallet and fast message repositories, database, retry use case and capability bootstrap runtime
 * are fixed at construction. Each invocation hands them, with the given message, to
 * retryFastMessage and returns Unit.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastRetrySendUseCase
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CoroutineScope

internal class RetryFastMessageHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val fastMessageRepository: FastMessageRepository,
    private val fastRetrySendUseCase: FastRetrySendUseCase,
    private val capabilityBootstrapRuntime: FastDirectAuxiliaryCapabilityBootstrapRuntime
) : (FastMessageEntity) -> Unit {
    /**
     * Arguments are passed by name, so reordering retryFastMessage's parameters does not change
     * which value each one receives.
     */
    override fun invoke(message: FastMessageEntity) {
        retryFastMessage(
            context = context,
            scope = scope,
            walletRepository = walletRepository,
            database = database,
            fastMessageRepository = fastMessageRepository,
            fastRetrySendUseCase = fastRetrySendUseCase,
            capabilityBootstrapRuntime = capabilityBootstrapRuntime,
            message = message
        )
    }
}
