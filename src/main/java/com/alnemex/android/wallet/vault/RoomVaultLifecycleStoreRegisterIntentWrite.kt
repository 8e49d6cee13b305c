/*
 * Converts a lifecycle intent to its entity and registers it through the DAO, returning the DAO's
 * result.
 */
package com.alnemex.android.wallet.vault

internal suspend fun RoomVaultLifecycleStore.registerIntentWrite(
    intent: VaultLifecycleIntent,
): VaultLifecycleWriteResult = database.vaultLifecycleDao().registerIntent(intent.toEntity())
