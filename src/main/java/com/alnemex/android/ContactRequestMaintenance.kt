package com.alnemex.android

/**
 * Must be called from a coroutine or another suspend function.
 */
internal suspend fun MainActivity.runContactRequestMaintenanceStep() {
    val repository = walletRepository
    registerFcmToken(
        repository,
        ensureIdentity = true,
    )
}
