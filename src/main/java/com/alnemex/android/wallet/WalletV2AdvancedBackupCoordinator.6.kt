package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.wallet.kns.WalletKnsMediaUploadJournalGate
import com.alnemex.android.wallet.kns.WalletKnsSqliteMediaUploadJournalStore
import com.alnemex.android.wallet.kns.WalletKnsSqlitePendingRevealRecoveryStore

internal class WalletV2AdvancedBackupCoordinator(
    context: Context,
    private val walletRootStores: WalletV2RootBackupStores,
    private val keystore: PlatformKeystore,
    contactsStore: WalletContactsStore,
    knsOwnerRouteCatalog: WalletKnsOwnerRouteBackup?,
    private val nowEpochMs: () -> Long = System::currentTimeMillis
) {
    /**
     * The application context is kept so the coordinator never holds on to an activity.
     */
    private val appContext = context.applicationContext
    private val contactsStore = contactsStore.asResilientBackupContactsStore {}
    /**
     * A null catalog stays null.
     */
    private val knsOwnerRouteCatalog =
        knsOwnerRouteCatalog?.asResilientKnsOwnerRouteBackup { route -> never(route) }

    /**
     * Throws IllegalArgumentException if either KNS recovery database still holds backup-verified
     * owner routes. Each store is opened only when its file already exists, so the check never
     * creates a database.
     */
    private suspend fun verifyKnsRecoveryStoresEmpty() {
        val pendingReveal = appContext.getDatabasePath("alnemex-wallet-kns-pending-reveal-v1.db")
        if (pendingReveal.exists()) {
            WalletKnsSqlitePendingRevealRecoveryStore.openPersistent(appContext).use { store ->
                require(store.backupVerifiedOwnerRoutes().isEmpty())
            }
        }
        val mediaJournal = appContext.getDatabasePath("alnemex-wallet-kns-media-upload-journal-v1.db")
        if (mediaJournal.exists()) {
            WalletKnsSqliteMediaUploadJournalStore.openPersistent(
                context = appContext,
                gate = WalletKnsMediaUploadJournalGate.disabled
            ).use { store ->
                require(store.backupVerifiedOwnerRoutes().isEmpty())
            }
        }
    }

    /**
     * Empty backup bound to the scope's root id and network.
     */
    private fun emptyAdvanced(scope: WalletV2AdvancedBackupScope): WalletV2AdvancedBackup =
        WalletV2AdvancedBackupCodec.empty(
            walletRootId = scope.root.walletRootId,
            network = scope.root.network
        )

}
