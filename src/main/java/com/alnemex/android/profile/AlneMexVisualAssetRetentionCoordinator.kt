/*
 * Collects every asset path that the current wallet scope still uses, from the profile, contact
 * preferences and draft leases, then asks the visual store to delete stored assets outside that
 * set. The whole pass runs inside the store's binding transaction. The caller's canContinue
 * callback is checked between stages, so a long pass can stop early.
 */
package com.alnemex.android.profile

import android.content.Context
import com.alnemex.android.chat.ContactChatPreferencesStore

class AlneMexVisualAssetRetentionCoordinator(
    context: Context,
    walletScopeOverride: String? = null
) {
    private val appContext = context.applicationContext
    private val profileStore = AlneMexProfileStore(appContext, walletScopeOverride)
    private val contactPreferencesStore = ContactChatPreferencesStore(appContext, walletScopeOverride)
    private val visualStore = AlneMexVisualAssetStore(appContext)
    private val draftLeaseStore = AlneMexVisualAssetDraftLeaseStore(appContext)

    internal fun pruneUnreferencedAssets(
        canContinue: () -> Boolean = { true }
    ): AlneMexVisualAssetPruneResult? = AlneMexVisualAssetStore.withBindingTransaction {
        // A null result means the pass was cancelled or there is no wallet scope, and nothing is
        // pruned.
        if (!canContinue()) return@withBindingTransaction null
        val scope = profileStore.currentWalletScopeOrNull()
            ?: return@withBindingTransaction null
        val profilePaths = profileStore.referencedVisualAssetPathsForCurrentScope()
        val referencedPaths = (
            profilePaths +
                contactPreferencesStore.referencedVisualAssetPathsForCurrentScope() +
                draftLeaseStore.referencedPaths(scope)
            ).toSet()
        if (!canContinue()) return@withBindingTransaction null

        // Backfills missing avatar thumbnails for profile paths only, passing along the batch size
        // and the cancellation check.
        visualStore.ensureMissingAvatarThumbnailsForManagedPaths(
            scope,
            profilePaths,
            thumbnailMigrationBatchSize,
            canContinue
        )
        if (!canContinue()) return@withBindingTransaction null

        visualStore.pruneUnreferencedAssets(scope, referencedPaths)
    }

    private companion object {
        const val thumbnailMigrationBatchSize = 64
    }
}
