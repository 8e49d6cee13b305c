/*
 * Returns the stored wallet from the coordinator's repository, passing its nullable result through
 * as is.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.data.StoredWallet

import kotlinx.coroutines.CoroutineScope

internal suspend fun ChatOutboxUiCoordinator.scheduleRetryIfNeededRetryWallet(
    scope: CoroutineScope
): StoredWallet? = repository.loadStoredWallet()
