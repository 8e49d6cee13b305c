package com.alnemex.android.ui.wallet

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Materializes the share package through the controller. */
internal class MaterializeSharePackageAction(private val controller: WalletV2PaymentExportController) {
    /** Runs the controller call on the IO dispatcher. */
    suspend operator fun invoke() {
        // Moved to IO so main-thread callers don't block; returns once the call completes.
        withContext(Dispatchers.IO) {
            controller.materializeSharePackage()
        }
    }
}
