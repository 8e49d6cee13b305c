package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase

class WalletV2AdvancedBackupCoordinator(
    context: Context,
    private val database: AlneMexDatabase,
    private val afterIdentityPersistForTesting: suspend () -> Unit = {},
    private val usesExclusivePersistenceLease: Boolean = false
) {
    private val appContext = context.applicationContext

    suspend fun collect(
        scopes: List<WalletV2AdvancedBackupScope>,
        exportedAtMillis: Long
    ): Map<String, WalletV2AdvancedBackup> = AdvancedStores(appContext).use { stores ->
        collect(scopes, exportedAtMillis, stores, persistOwnersAfterCollection = true).advancedByRoot
    }

    suspend fun prepareRestore(
        allScopes: List<WalletV2AdvancedBackupScope>,
        incomingByRoot: Map<String, WalletV2AdvancedBackup>,
        modeByRoot: Map<String, WalletV2AdvancedBackupMergeMode>,
        preparedAtMillis: Long
    ): WalletV2AdvancedRestoreTransaction {
        // Every incoming root needs exactly one merge mode, and no mode may name a root without a
        // backup.
        require(incomingByRoot.keys == modeByRoot.keys)
        require(preparedAtMillis > 0L)
        WalletV2AdvancedBackupWatchRestorePreflight.requireSupported(
            incomingByRoot.values.map(WalletV2AdvancedBackup::programmableProtection)
        )
        val stores = AdvancedStores(
            context = appContext,
            usesExclusivePersistenceLease = usesExclusivePersistenceLease
        )
        // On success the stores are handed over to the transaction, which closes them later.
        var ownsStores = true
        try {
            // Owners are not persisted here, unlike the public collect, so preparing a restore
            // writes nothing before the transaction runs.
            val collected = collect(allScopes, preparedAtMillis, stores, persistOwnersAfterCollection = false)
            val scopeByRoot = canonicalScopes(allScopes).associateBy { it.root.walletRootId }
            require(incomingByRoot.keys.all(scopeByRoot::containsKey))
            val mergedByRoot = incomingByRoot.mapValues { (root, incoming) ->
                val scope = requireNotNull(scopeByRoot[root])
                WalletV2AdvancedBackupMerge.merge(
                    collected.advancedByRoot[root] ?: emptyAdvanced(scope),
                    incoming,
                    requireNotNull(modeByRoot[root])
                )
            }
            val identity = mergedIdentityPostimage(collected.identityGlobal, mergedByRoot)
            preflightPostimages(mergedByRoot, identity)
            // Only roots being restored keep their raw originals.
            val rawOriginals = collected.advancedByRoot.filterKeys(incomingByRoot::containsKey)
            val transaction = WalletV2AdvancedRestoreTransaction(
                stores,
                rawOriginals,
                collected.identityRawPreimage,
                mergedByRoot,
                identity
            )
            // Cleared only once the transaction exists, so a failure anywhere above, including
            // merge or preflight, still closes the stores in finally.
            ownsStores = false
            return transaction
        } finally {
            if (ownsStores) stores.close()
        }
    }
}
