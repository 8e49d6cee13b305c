/*
 * Resolves an already stored intent entity to a new intent. Only the new intent is converted to an
 * entity before the DAO call.
 */
package com.alnemex.android.wallet.vault

internal suspend fun VaultLifecycleDao.resolveIntentWrite(
    currentEntity: VaultLifecycleIntentEntity,
    next: VaultLifecycleIntent,
): VaultLifecycleWriteResult = resolveIntent(currentEntity, next.toEntity())
