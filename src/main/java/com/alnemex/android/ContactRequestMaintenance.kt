/*
 * Adds a MainActivity step that runs contact-request database maintenance on the IO dispatcher,
 * waits for it, then registers the FCM token for the wallet repository.
 */
package com.alnemex.android

import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.db.ContactRequestMaintenanceUseCase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.runContactRequestMaintenanceStep() {
    val repository = walletRepository
    // The local contact-request hygiene runs first; it needs no peer traffic.
    withContext(Dispatchers.IO) {
        // runCatching discards any exception from the maintenance run, so the token registration
        // below still happens.
        runCatching { ContactRequestMaintenanceUseCase(AlneMexDatabaseProvider.get(applicationContext)).run() }
    }
    registerFcmToken(
        repository,
        ensureIdentity = true,
    )
}
