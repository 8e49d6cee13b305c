/*
 * Runs a fast-message retry on the IO dispatcher inside the caller's scope, without blocking the
 * caller and without returning a result. Any failure other than cancellation becomes a short
 * localized toast.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.widget.Toast
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.fast.FastDirectAuxiliaryCapabilityBootstrapRuntime
import com.alnemex.android.fast.FastMessageRepository
import com.alnemex.android.fast.FastRetrySendUseCase
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.wallet.WalletRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Retries the fast message for the stored wallet in scope; a failed retry is shown as a toast.
 */
internal fun retryFastMessage(
    context: Context,
    scope: CoroutineScope,
    walletRepository: WalletRepository,
    database: AlneMexDatabase,
    fastMessageRepository: FastMessageRepository,
    fastRetrySendUseCase: FastRetrySendUseCase,
    capabilityBootstrapRuntime: FastDirectAuxiliaryCapabilityBootstrapRuntime,
    message: FastMessageEntity,
) {
    scope.launch {
        // The toast is shown on the scope's own dispatcher, after withContext has returned from
        // IO.
        try {
            withContext(Dispatchers.IO) {
                retryFastMessageForStoredWallet(
                    repository = walletRepository,
                    database = database,
                    message = message,
                    fastMessageRepository = fastMessageRepository,
                    fastRetrySendUseCase = fastRetrySendUseCase,
                    capabilityBootstrapRuntime = capabilityBootstrapRuntime,
                )
            }
        } catch (cancelled: CancellationException) {
            // On the JVM, the kotlinx CancellationException is this same class. Rethrowing it lets
            // the coroutine end quietly instead of showing a toast when it is cancelled.
            throw cancelled
        } catch (error: Throwable) {
            // localizedUiError receives the error together with the German fallback text.
            Toast.makeText(
                context,
                localizedUiError(error, "Fast-Nachricht konnte nicht erneut gesendet werden."),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
