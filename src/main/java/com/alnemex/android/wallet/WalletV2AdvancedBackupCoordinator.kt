/*
 * Builds per-root advanced wallet backups and applies them as a restore that can be undone.
 * `WalletV2AdvancedBackupCoordinator` collects the ledger, valuation, identity-continuity and
 * programmable-protection state for each wallet root from the `AdvancedStores` databases. For a
 * restore, `prepareRestore` merges incoming backups with that state and dry-runs the result
 * against in-memory databases. It then hands the stores to a `WalletV2AdvancedRestoreTransaction`,
 * whose `apply` writes the postimage and verifies it, and whose rollback writes the captured
 * preimage back. The top-level helpers compare programmable state, convert between backup and
 * store snapshots, and pack a checkpointed SQLite file (plus an optional WAL) into a
 * length-prefixed byte package that can be captured, decoded, written atomically and hashed.
 */
package com.alnemex.android.wallet

import android.content.Context
import android.system.Os
import android.system.OsConstants
import androidx.room.RoomDatabase
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.identity.RoomWalletIdentityStorage
import com.alnemex.android.wallet.identity.WalletIdentityBackupOwnerEntity
import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot
import com.alnemex.android.wallet.identity.WalletIdentityContactEntity
import com.alnemex.android.wallet.identity.WalletIdentityDatabase
import com.alnemex.android.wallet.identity.WalletIdentityDatabaseProvider
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import com.alnemex.android.wallet.inactivity.InactivityLifecycleDatabase
import com.alnemex.android.wallet.inactivity.InactivityLifecycleDatabaseProvider
import com.alnemex.android.wallet.inactivity.RoomInactivityLifecycleStore
import com.alnemex.android.wallet.kns.WalletKnsMediaUploadJournalGate
import com.alnemex.android.wallet.kns.WalletKnsSqliteMediaUploadJournalStore
import com.alnemex.android.wallet.kns.WalletKnsSqlitePendingRevealRecoveryStore
import com.alnemex.android.wallet.ledger.PaymentLedgerBackupSnapshot
import com.alnemex.android.wallet.ledger.PaymentLedgerDatabase
import com.alnemex.android.wallet.ledger.PaymentLedgerDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentLedgerStore
import com.alnemex.android.wallet.ledger.PaymentValuationBackupSnapshot
import com.alnemex.android.wallet.ledger.PaymentValuationDatabase
import com.alnemex.android.wallet.ledger.PaymentValuationDatabaseProvider
import com.alnemex.android.wallet.ledger.PaymentValuationStore
import com.alnemex.android.wallet.programmablebackup.NativeProgrammableBackupLifecycleProjector
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportCoordinator
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupExportRequest
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupInactivityVaultRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupLifecycleRestorePlanner
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialBatch
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialDatabase
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialDatabaseProvider
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialProductionStoreProvider
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupRestoreCoordinator
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupTypedLifecycle
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupVaultLifecycleRestoreCandidate
import com.alnemex.android.wallet.programmablebackup.RoomProgrammableBackupMaterialStore
import com.alnemex.android.wallet.scheduled.RoomScheduledPaymentSchedulerStore
import com.alnemex.android.wallet.scheduled.ScheduledPaymentExecutorCoordinator
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerDatabase
import com.alnemex.android.wallet.scheduled.ScheduledPaymentSchedulerDatabaseProvider
import com.alnemex.android.wallet.vault.RoomVaultLifecycleStore
import com.alnemex.android.wallet.vault.VaultLifecycleDatabase
import com.alnemex.android.wallet.vault.VaultLifecycleDatabaseProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable

/**
 * Holds only an application context, the shared database used for conversation lookups, a suspend
 * hook run right after identity is written during apply, and whether participant databases are
 * opened through `WalletV2AdvancedPersistenceGate`.
 */
class WalletV2AdvancedBackupCoordinator(
    context: Context,
    private val database: AlneMexDatabase,
    private val afterIdentityPersistForTesting: suspend () -> Unit = {},
    private val usesExclusivePersistenceLease: Boolean = false
) {
    // Keeping the application context rather than the caller's context avoids retaining a
    // shorter-lived Android component in the stores this class creates.
    private val appContext = context.applicationContext

    // Export path: opens a fresh `AdvancedStores`, collects every scope, and closes the stores
    // when `use` returns or throws. Unlike `prepareRestore`, it persists the automatically
    // assigned identity owners and lets scheduled work be reconciled. Only the per-root backups
    // are returned; the identity snapshots are dropped.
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
        // Every incoming root needs a merge mode and every mode needs a backup, so the two maps
        // must have exactly the same keys.
        require(incomingByRoot.keys == modeByRoot.keys)
        require(preparedAtMillis > 0L)
        // Rejects unsupported programmable-protection sections before any database is opened, so
        // an unsupported backup costs no store work.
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
            // Collects the current state without persisting owners. `identityGlobal` is therefore
            // the continuity the export path would have written, and `identityRawPreimage` is what
            // is actually on disk.
            val collected = collect(allScopes, preparedAtMillis, stores, persistOwnersAfterCollection = false)
            val scopeByRoot = canonicalScopes(allScopes).associateBy { it.root.walletRootId }
            // Roots in the incoming backups must be among the canonical scopes. Scope ids are
            // already lowercase UUIDs, so an incoming key in another case fails here.
            require(incomingByRoot.keys.all(scopeByRoot::containsKey))
            // A root with no collected backup is merged against an empty backup for its scope, so
            // every merge has a local side.
            val mergedByRoot = incomingByRoot.mapValues { (root, incoming) ->
                val scope = requireNotNull(scopeByRoot[root])
                WalletV2AdvancedBackupMerge.merge(
                    collected.advancedByRoot[root] ?: emptyAdvanced(scope),
                    incoming,
                    requireNotNull(modeByRoot[root])
                )
            }
            // Identity is global rather than per root, so one postimage is derived from the
            // current global snapshot and all merged roots together.
            val identity = mergedIdentityPostimage(collected.identityGlobal, mergedByRoot)
            // Runs before any persistent store is written, so a postimage that cannot round-trip
            // throws here while the on-disk stores are untouched and get closed by the finally
            // block.
            preflightPostimages(mergedByRoot, identity)
            // Only roots being restored keep a preimage, so rollback and `requireExactPreimage`
            // touch just those roots (plus the global identity).
            val rawOriginals = collected.advancedByRoot.filterKeys(incomingByRoot::containsKey)
            val transaction = WalletV2AdvancedRestoreTransaction(
                stores,
                rawOriginals,
                collected.identityRawPreimage,
                mergedByRoot,
                identity
            )
            // Once the transaction exists it owns the stores, and the finally block must not close
            // them.
            ownsStores = false
            return transaction
        } finally {
            if (ownsStores) stores.close()
        }
    }

    // Shared by export and restore preparation. The order matters: KNS stores are checked first,
    // and owner assignment reads the raw identity snapshot. Programmable sections are gathered
    // before the per-root assembly, and owners are persisted last, only after every root's backup
    // has been built and validated.
    private suspend fun collect(
        rawScopes: List<WalletV2AdvancedBackupScope>,
        exportedAtMillis: Long,
        stores: AdvancedStores,
        persistOwnersAfterCollection: Boolean
    ): CollectedAdvanced {
        require(exportedAtMillis > 0L)
        // Canonicalising first gives lowercase root ids and a sorted scope list, so every later
        // map and the produced backups follow a fixed root order.
        val scopes = canonicalScopes(rawScopes)
        verifyKnsRecoveryStoresEmpty()
        // Reads contacts even if they have no owner row yet. Such contacts are the ones
        // `assignIdentityRoots` has to place.
        val rawContinuity = stores.identity.backupSnapshotAllowingUnowned()
        val ownerAssignments = assignIdentityRoots(rawContinuity, scopes)
        val contactsById = rawContinuity.contacts.associateBy(
            WalletIdentityContactEntity::stableContactId
        )
        // Produces one owner row per (contact, root) pair. For example, contact c1 assigned to
        // roots {R1, R2} gives two rows, each carrying c1's network.
        val autoAssigned = ownerAssignments.flatMap { (contactId, walletRootIds) ->
            val contact = requireNotNull(contactsById[contactId])
            walletRootIds.map { walletRootId ->
                WalletIdentityBackupOwnerEntity(
                    stableContactId = contactId,
                    walletRootId = walletRootId,
                    network = contact.network
                )
            }
        }
        // Existing owners come first in the list, so `distinctBy` keeps an existing row over an
        // auto-assigned one with the same root and contact. Normalising sorts every list so the
        // snapshot can be compared with `==`.
        val continuity = rawContinuity.copy(
                owners = (rawContinuity.owners + autoAssigned)
                    .distinctBy { owner -> owner.walletRootId to owner.stableContactId }
            ).normalizedIdentity()
        val programmableByRoot = scopes.associate { scope ->
            scope.root.walletRootId to collectProgrammable(
                stores = stores,
                walletRootId = scope.root.walletRootId,
                network = scope.root.network,
                exportedAtMillis = exportedAtMillis,
                reconcileScheduledWork = persistOwnersAfterCollection
            )
        }
        val advancedByRoot = scopes.associate { scope ->
            val walletRootId = scope.root.walletRootId
            val network = scope.root.network
            val ledgerBackup = stores.ledger.backupSnapshot(walletRootId)
                .toBackup(network)
            val valuationBackup = stores.valuation.backupSnapshot(walletRootId)
                .toBackup(network)
            // The contacts a root carries are those whose assigned root set contains it. A contact
            // assigned to two roots appears in both roots' continuity sections.
            val stableIds = ownerAssignments.filterValues { walletRootId in it }.keys
            val continuityBackup = continuity.toBackup(
                walletRootId = walletRootId,
                network = network,
                stableContactIds = stableIds
            )
            val programmableBackup = programmableByRoot.getValue(walletRootId)
            // The KNS recovery stores were verified empty, so each root carries an empty section.
            val knsBackup = WalletV2KnsRecoveryBackup(1, walletRootId, network, emptyList(), emptyList())
            walletRootId to WalletV2AdvancedBackupCodec.validated(
                WalletV2AdvancedBackup(
                    1,
                    walletRootId,
                    network,
                    ledgerBackup,
                    valuationBackup,
                    continuityBackup,
                    programmableBackup,
                    knsBackup
                )
            )
        }
        // On export the assigned owners are written, and the store's returned snapshot must equal
        // the computed continuity exactly. Any other result aborts the export after the write.
        val persisted = if (persistOwnersAfterCollection) {
            stores.identity.assignBackupOwners(autoAssigned).also { snapshot ->
                require(snapshot == continuity)
            }
        } else {
            continuity
        }
        return CollectedAdvanced(
            advancedByRoot = advancedByRoot,
            identityGlobal = persisted,
            identityRawPreimage = rawContinuity
        )
    }

    // Rejects root ids that are not lowercase canonical UUID strings or that repeat, networks
    // other than mainnet and testnet, and any address (registry addresses plus the trimmed
    // lowercase legacy address) claimed by two roots. It returns the scopes sorted by root id.
    private fun canonicalScopes(scopes: List<WalletV2AdvancedBackupScope>): List<WalletV2AdvancedBackupScope> {
        val rootIds = mutableSetOf<String>()
        val addresses = mutableMapOf<String, String>()
        return scopes.map { scope ->
            val normalizedId = UUID.fromString(scope.root.walletRootId).toString().lowercase(Locale.US)
            // `UUID.fromString` throws on malformed input. The equality check also rejects
            // uppercase or otherwise non-canonical spellings. For example, an id written in
            // uppercase parses, but its lowercase form differs from it, so the require fails.
            require(normalizedId == scope.root.walletRootId && rootIds.add(normalizedId))
            require(scope.root.network == "mainnet" || scope.root.network == "testnet")
            val canonicalAddresses = scope.addresses.map(WalletAddressRegistry::validated)
            canonicalAddresses.forEach { address ->
                require(address.walletRootId == normalizedId)
                // `put` returns the earlier root for the address. Null (first sighting) or the
                // same root is accepted, while a different root means the address is shared across
                // roots and fails.
                require(addresses.put(address.address, normalizedId) in listOf(normalizedId, null))
            }
            require(addresses.put(scope.root.legacyAddress.trim().lowercase(Locale.US), normalizedId) in listOf(normalizedId, null))
            scope.copy(root = scope.root.copy(walletRootId = normalizedId), addresses = canonicalAddresses)
        }.sortedBy { it.root.walletRootId }
    }

    // Decides, for each contact, the set of roots that should own it. That set is the contact's
    // existing owner roots plus roots reached through durable conversation routes from one of its
    // active peer addresses. Every contact must end with at least one root on its own network, or
    // collection fails.
    private suspend fun assignIdentityRoots(
        snapshot: WalletIdentityBackupSnapshot,
        scopes: List<WalletV2AdvancedBackupScope>
    ): Map<String, Set<String>> {
        // With no contacts there is nothing to assign, and the conversation tables are not
        // queried.
        if (snapshot.contacts.isEmpty()) return emptyMap()
        val rootsById = scopes.associateBy { it.root.walletRootId }
        // Maps every canonical root address (legacy and registry) to its root, so durable route
        // local addresses can be resolved back to a wallet root.
        val rootByAddress = buildMap<String, String> {
            scopes.forEach { scope ->
                // An address may only ever map to a single root.
                fun bind(address: String) {
                    val previous = put(address.canonicalAddress(), scope.root.walletRootId)
                    require(previous == null || previous == scope.root.walletRootId)
                }
                bind(scope.root.legacyAddress)
                scope.addresses.forEach { bind(it.address) }
            }
        }
        // Only addresses that have a listed conversation count as active. Candidate addresses not
        // in this set are ignored below.
        val activeAddresses = database.conversationDao().listConversations()
            .mapTo(mutableSetOf()) { it.peerAddress.canonicalAddress() }
        // For each canonical peer address, collects the roots whose addresses appear as that
        // peer's local route. Routes whose local address belongs to no scope are dropped by
        // `mapNotNull`.
        val durableRootsByPeer = database.conversationDao().durablePeerLocalRoutes()
            .groupBy { it.peerAddress.canonicalAddress() }
            .mapValues { (_, routes) ->
                routes.mapNotNull { rootByAddress[it.localRouteAddress.canonicalAddress()] }.toSet()
            }
        // Existing owner rows must name a root in scope on the same network. An owner row for a
        // root outside the current scopes fails `requireNotNull`.
        val ownerRoots = snapshot.owners.groupBy { it.stableContactId }
            .mapValues { (_, owners) ->
                owners.map { owner ->
                    val root = requireNotNull(rootsById[owner.walletRootId])
                    require(root.root.network == owner.network)
                    owner.walletRootId
                }.toSet()
            }
        val historyAddresses = snapshot.history.groupBy { it.stableContactId }
        val bindingByContact = snapshot.chatBindings.associateBy { it.stableContactId }
        return snapshot.contacts.associate { contact ->
            val candidateAddresses = buildSet {
                bindingByContact[contact.stableContactId]?.peerAddress?.canonicalAddress()
                    ?.takeIf(activeAddresses::contains)?.let(::add)
                listOfNotNull(contact.currentIdentityAddress, contact.previousIdentityAddress)
                    .map { it.canonicalAddress() }.filter(activeAddresses::contains).forEach(::add)
                historyAddresses[contact.stableContactId].orEmpty()
                    .map { it.identityAddress.canonicalAddress() }.filter(activeAddresses::contains).forEach(::add)
            }
            val durableRoots = candidateAddresses.flatMap { durableRootsByPeer[it].orEmpty() }
            val roots = ownerRoots[contact.stableContactId].orEmpty() + durableRoots
            // A contact with no owner row and no active durable route cannot be placed in any
            // backup, so collection fails rather than dropping it.
            require(roots.isNotEmpty())
            require(roots.all { rootsById[it]?.root?.network == contact.network })
            contact.stableContactId to roots.toSortedSet()
        }
    }

    // Replays the postimage backups into in-memory stores and checks that reading
    // them back yields the same snapshots.
    private suspend fun preflightPostimages(
        postimages: Map<String, WalletV2AdvancedBackup>,
        identityPostimage: WalletIdentityBackupSnapshot,
    ) {
        // 1. Validate ledger and valuation in-memory
        for (backup in postimages.values) {
            // Each backup gets its own fresh in-memory ledger database, so rows from one root
            // cannot affect another root's round-trip check.
            PaymentLedgerDatabaseProvider.inMemory().use { ledgerDb ->
                val store = PaymentLedgerStore(ledgerDb.get(appContext))
                store.replaceBackupSnapshot(backup.paymentLedger.toSnapshot())
                val exported = store.backupSnapshot(backup.walletRootId)
                require(exported == backup.paymentLedger.toSnapshot())
            }

            PaymentValuationDatabaseProvider.inMemory().use { valuationDb ->
                val store = PaymentValuationStore(valuationDb.get(appContext))
                store.replaceBackupSnapshot(backup.paymentValuation.toSnapshot())
                val exported = store.backupSnapshot(backup.walletRootId)
                require(exported == backup.paymentValuation.toSnapshot())
            }
        }

        // 2. Validate shared identity in-memory
        WalletIdentityDatabaseProvider.inMemory().use { identityDb ->
            val storage = RoomWalletIdentityStorage(identityDb.get(appContext))
            storage.replaceBackupSnapshot(identityPostimage)
            val exported = storage.backupSnapshot()
            // The stored identity is read back in normalised order, so the expected value is
            // normalised too before comparing.
            require(exported == identityPostimage.normalizedIdentity())
        }
    }

    // Builds the global identity after restore. Owner rows of restored roots are replaced by one
    // row per contact in that root's merged continuity, while other roots keep their rows.
    // Contacts, history, bindings and checkpoints come from merging those roots' continuities per
    // network, and anything whose contact no longer has an owner row is dropped. For example,
    // owners (R1,c1),(R2,c2) with R1 restored to contacts {c3} give owners (R2,c2),(R1,c3), and c1
    // disappears.
    private fun mergedIdentityPostimage(
        currentGlobal: WalletIdentityBackupSnapshot,
        mergedByRoot: Map<String, WalletV2AdvancedBackup>,
    ): WalletIdentityBackupSnapshot {
        val localRoots = mergedByRoot.keys
        // Owner rows of roots that are not replaced by the merged backups.
        val retainedOwners = currentGlobal.owners.filterNot { owner -> owner.walletRootId in localRoots }
        val remoteOwners = mergedByRoot.values
            .flatMap { backup ->
                backup.identityContinuity.contacts.map { contact ->
                    WalletIdentityBackupOwnerEntity(
                        stableContactId = contact.stableContactId,
                        walletRootId = backup.walletRootId,
                        network = backup.network,
                    )
                }
            }
        val mergedOwnerRows = (
            retainedOwners +
                remoteOwners
        )
            .distinctBy { owner -> owner.walletRootId to owner.stableContactId }
            .sortedWith(
                compareBy<WalletIdentityBackupOwnerEntity> { it.walletRootId }
                    .thenBy { it.stableContactId },
            )
        // Rebuilds a continuity section for each root that is not restored, from its current owner
        // rows. `single()` throws if a root's owner rows name more than one network.
        val reassignmentContinuities = retainedOwners
            .groupBy { owner -> owner.walletRootId }
            .map { (walletRootId, ownerRows) ->
                currentGlobal.toBackup(
                    walletRootId = walletRootId,
                    network = ownerRows.map { it.network }.toSet().single(),
                    stableContactIds = ownerRows.mapTo(linkedSetOf()) { it.stableContactId },
                )
            }
        // Continuity candidates are merged separately per network.
        val mergedContinuities = (reassignmentContinuities + mergedByRoot.values.map { it.identityContinuity })
            .groupBy { it.network }
            .values
            .map { candidates -> WalletV2AdvancedBackupMerge.mergeIdentityContinuityCandidates(candidates) }
        // Contacts are kept only if some owner row still references them; this applies to each of
        // the four lists.
        val includedContactIds = mergedOwnerRows.mapTo(linkedSetOf()) { it.stableContactId }
        return WalletIdentityBackupSnapshot(
                contacts = mergedContinuities
                    .flatMap { it.contacts }
                    .filter { it.stableContactId in includedContactIds },
                history = mergedContinuities
                    .flatMap { it.history }
                    .filter { it.stableContactId in includedContactIds },
                chatBindings = mergedContinuities
                    .flatMap { it.chatBindings }
                    .filter { it.stableContactId in includedContactIds },
                deliveryCheckpoints = mergedContinuities
                    .flatMap { it.deliveryCheckpoints }
                    .filter { it.stableContactId in includedContactIds },
                owners = mergedOwnerRows,
            ).normalizedIdentity()
    }

    // With stored programmable material, the material, scheduled, vault and inactivity sources are
    // exported as one canonical bundle, and the result holds exactly that bundle. Without
    // material, any leftover lifecycle state for the root aborts collection, and the result is an
    // empty section on the scope's network.
    private suspend fun collectProgrammable(
        stores: AdvancedStores,
        walletRootId: String,
        network: String,
        exportedAtMillis: Long,
        reconcileScheduledWork: Boolean,
    ): WalletV2ProgrammableProtectionBackup {
        val snapshot = stores.material.snapshot(walletRootId)
        if (snapshot != null) {
            val coordinator = ProgrammableBackupExportCoordinator(
                materialSource = WalletV2AdvancedBackupProgrammableMaterialSourceAdapter(stores.material),
                scheduledSource = WalletV2AdvancedBackupProgrammableScheduledSourceAdapter(
                    reconcileScheduledWork = reconcileScheduledWork,
                    stores = stores,
                ),
                vaultSource = WalletV2AdvancedBackupProgrammableVaultSourceAdapter(stores),
                inactivitySource = WalletV2AdvancedBackupProgrammableInactivitySourceAdapter(stores),
            )
            // Each export gets a new random lowercase backup id, and the scheduler timestamps are
            // tied to the export time. `addExact` throws an `ArithmeticException` instead of
            // wrapping when the export time is `Long.MAX_VALUE`.
            val exported = coordinator.export(
                ProgrammableBackupExportRequest(
                    backupId = UUID.randomUUID().toString().lowercase(Locale.US),
                    walletRootId = walletRootId,
                    exportedAtMillis = exportedAtMillis,
                    schedulerObservedAtMillis = exportedAtMillis,
                    schedulerRetryAtMillis = Math.addExact(exportedAtMillis, 1L),
                ),
            )
            // The bundle id recorded in the backup is the one decoded from the canonical bytes, so
            // it matches what `expectedProgrammablePostimage` later checks against the same bytes.
            val servicePublicKey = ProgrammableBackupMaterialNativeJson
                .decode(exported.canonicalBundle)
                .backupId
            return WalletV2ProgrammableProtectionBackup(
                1,
                walletRootId,
                network = if (exported.material.network.wireValue == "testnet-10") "testnet" else "mainnet",
                bundles = listOf(
                    WalletV2ProgrammableProtectionBundleBackup(
                        backupId = servicePublicKey,
                        exportedAtMillis = exportedAtMillis,
                        canonicalBundleJson = String(exported.canonicalBundle, StandardCharsets.UTF_8),
                    ),
                ),
            )
        }
        // Scheduled, vault or inactivity lifecycle rows without material could not be put into a
        // bundle, so their presence stops collection.
        require(stores.scheduled.programmableBackupStates(walletRootId).isEmpty())
        require(stores.vault.programmableBackupStates(walletRootId).isEmpty())
        require(stores.inactivity.programmableBackupStates(walletRootId).isEmpty())
        return WalletV2ProgrammableProtectionBackup(
            1,
            walletRootId,
            network = network,
            bundles = emptyList(),
        )
    }

    // Each backup carries an empty KNS section, so both KNS recovery stores must hold no verified
    // owner routes. A store is opened only if its database file exists, so collection does not
    // create either database.
    private suspend fun verifyKnsRecoveryStoresEmpty() {
        val pendingReveal = appContext.getDatabasePath("alnemex-wallet-kns-pending-reveal-v1.db")
        if (pendingReveal.exists()) {
            WalletKnsSqlitePendingRevealRecoveryStore.openPersistent(appContext).use { store ->
                require(store.backupVerifiedOwnerRoutes().isEmpty())
            }
        }
        val mediaJournal = appContext.getDatabasePath("alnemex-wallet-kns-media-upload-journal-v1.db")
        if (mediaJournal.exists()) {
            // The media journal is opened with its gate disabled just to read its routes.
            WalletKnsSqliteMediaUploadJournalStore.openPersistent(
                context = appContext,
                gate = WalletKnsMediaUploadJournalGate.Disabled
            ).use { store ->
                require(store.backupVerifiedOwnerRoutes().isEmpty())
            }
        }
    }

    private fun emptyAdvanced(scope: WalletV2AdvancedBackupScope): WalletV2AdvancedBackup =
        WalletV2AdvancedBackupCodec.empty(
            walletRootId = scope.root.walletRootId,
            network = scope.root.network
        )

    // Owns every persistent database a backup or restore touches. Databases and stores open lazily
    // on first access, each through `openParticipant`, so only what is actually used is opened.
    // `close` closes the providers, so no store from this object should be used afterwards.
    class AdvancedStores(
        context: Context,
        private val usesExclusivePersistenceLease: Boolean = false,
    ) : AutoCloseable {
        private val appContext = context.applicationContext
        private val ledgerProvider = PaymentLedgerDatabaseProvider()
        private val valuationProvider = PaymentValuationDatabaseProvider()
        private val identityProvider = WalletIdentityDatabaseProvider()
        private val materialDatabaseProvider = ProgrammableBackupMaterialDatabaseProvider()
        // The material store opens its database through the same `openParticipant` scope, so it
        // follows the exclusive lease rule like the others.
        private val materialProvider = ProgrammableBackupMaterialProductionStoreProvider(
            materialDatabaseProvider,
            databaseOpenScope = { open -> openParticipant("alnemex-wallet-programmable-backup-material-v1.db", open) },
        )
        private val scheduledProvider = ScheduledPaymentSchedulerDatabaseProvider()
        private val vaultProvider = VaultLifecycleDatabaseProvider()
        private val inactivityProvider = InactivityLifecycleDatabaseProvider()
        private val ledgerDatabase: PaymentLedgerDatabase by lazy {
            openParticipant("alnemex-wallet-payment-ledger.db") {
                ledgerProvider.get(appContext)
            }
        }
        private val valuationDatabase: PaymentValuationDatabase by lazy {
            openParticipant("alnemex-wallet-payment-valuation.db") {
                valuationProvider.get(appContext)
            }
        }
        private val identityDatabase: WalletIdentityDatabase by lazy {
            openParticipant("alnemex-wallet-identity-v1.db") { identityProvider.get(appContext) }
        }
        private val materialDatabase: ProgrammableBackupMaterialDatabase by lazy {
            openParticipant("alnemex-wallet-programmable-backup-material-v1.db") {
                materialDatabaseProvider.get(appContext)
            }
        }
        private val scheduledDatabase: ScheduledPaymentSchedulerDatabase by lazy {
            openParticipant("alnemex-wallet-scheduled-payments-v1.db") {
                scheduledProvider.get(appContext)
            }
        }
        private val vaultDatabase: VaultLifecycleDatabase by lazy {
            openParticipant("alnemex-wallet-vault-lifecycle-v1.db") { vaultProvider.get(appContext) }
        }
        private val inactivityDatabase: InactivityLifecycleDatabase by lazy {
            openParticipant("alnemex-wallet-inactivity-lifecycle-v1.db") {
                inactivityProvider.get(appContext)
            }
        }
        val ledger: PaymentLedgerStore by lazy { PaymentLedgerStore(ledgerDatabase) }
        val valuation: PaymentValuationStore by lazy { PaymentValuationStore(valuationDatabase) }
        val identity: RoomWalletIdentityStorage by lazy { RoomWalletIdentityStorage(identityDatabase) }
        val material: RoomProgrammableBackupMaterialStore by lazy { materialProvider.get(appContext) }
        val scheduled: RoomScheduledPaymentSchedulerStore by lazy { RoomScheduledPaymentSchedulerStore(scheduledDatabase) }
        val vault: RoomVaultLifecycleStore by lazy { RoomVaultLifecycleStore(vaultDatabase) }
        val inactivity: RoomInactivityLifecycleStore by lazy { RoomInactivityLifecycleStore(inactivityDatabase) }
        // The executor is built over the scheduled store with a fixed
        // `WalletV2FeatureConfiguration` of positional flags, and nothing in this class reads it.
        val scheduledExecutor: ScheduledPaymentExecutorCoordinator by lazy {
            ScheduledPaymentExecutorCoordinator(
                store = scheduled,
                configuration = WalletV2FeatureConfiguration(
                    true, false, false, false, false, false, false, false, false, false, false, false,
                    false, false, false, false, true, false, true, false, false, false, false,
                ),
            )
        }
        // Restores a canonical bundle into the material, scheduled, vault and inactivity stores
        // together. `applyProgrammable` relies on this for the single-bundle case.
        val programmableRestore: ProgrammableBackupRestoreCoordinator by lazy {
            ProgrammableBackupRestoreCoordinator(
                materialStore = material,
                lifecyclePlanner = ProgrammableBackupLifecycleRestorePlanner(scheduled, vault, inactivity),
                scheduledStore = scheduled,
                vaultStore = vault,
                inactivityStore = inactivity,
            )
        }

        // Opens a participant database under the restore lease when exclusive persistence is in use.
        private fun <T> openParticipant(databaseName: String, block: () -> T): T = if (usesExclusivePersistenceLease) {
            WalletV2AdvancedPersistenceGate.withRestoreParticipantOpen(databaseName, block)
        } else {
            block()
        }

        @Throws(IOException::class)
        fun capturePersistentPostimage(): WalletV2AdvancedPersistentImage {
            val participants = linkedMapOf(
                "alnemex-wallet-payment-ledger.db" to ledgerDatabase,
                "alnemex-wallet-payment-valuation.db" to valuationDatabase,
                "alnemex-wallet-identity-v1.db" to identityDatabase,
                "alnemex-wallet-programmable-backup-material-v1.db" to
                    materialDatabase,
                "alnemex-wallet-scheduled-payments-v1.db" to scheduledDatabase,
                "alnemex-wallet-vault-lifecycle-v1.db" to vaultDatabase,
                "alnemex-wallet-inactivity-lifecycle-v1.db" to inactivityDatabase,
            )
            return WalletV2AdvancedPersistentImage(
                participants = participants.map { (sourceName, database) ->
                    WalletV2AdvancedPersistentParticipantImage(
                        databaseName = sourceName,
                        existedBeforeRestore = true,
                        databaseBytes = checkpointAndCaptureDatabasePackage(
                            context = appContext,
                            databaseName = sourceName,
                            database = database,
                        ),
                    )
                },
            )
        }

        // Providers are closed roughly in reverse of declaration, from inactivity back to ledger.
        override fun close() {
            inactivityProvider.close()
            vaultProvider.close()
            scheduledProvider.close()
            materialProvider.close()
            identityProvider.close()
            valuationProvider.close()
            ledgerProvider.close()
        }
    }

    // `identityGlobal` is the normalised continuity with assigned owners, whether persisted or
    // only computed. `identityRawPreimage` is the unnormalised on-disk snapshot that rollback
    // restores.
    private data class CollectedAdvanced(
        val advancedByRoot: Map<String, WalletV2AdvancedBackup>,
        val identityGlobal: WalletIdentityBackupSnapshot,
        val identityRawPreimage: WalletIdentityBackupSnapshot,
    )

    // Two flags control the lifecycle. `apply` may run once on an open transaction.
    // `capturePersistentPostimage` and `complete` need a successful apply. Any failure in apply,
    // `rollback`, `complete` or the test abandon closes the stores, after which only `rollback` (a
    // no-op when closed) may be called.
    inner class WalletV2AdvancedRestoreTransaction(
        private val stores: AdvancedStores,
        private val preimageByRoot: Map<String, WalletV2AdvancedBackup>,
        private val identityPreimage: WalletIdentityBackupSnapshot,
        private val postimageByRoot: Map<String, WalletV2AdvancedBackup>,
        private val identityPostimage: WalletIdentityBackupSnapshot,
    ) {
        private var applied = false
        private var closed = false

        @Throws(IOException::class)
        fun capturePersistentPostimage(): WalletV2AdvancedPersistentImage {
            check(!closed && applied)
            return stores.capturePersistentPostimage()
        }

        suspend fun apply() {
            check(!closed && !applied)
            // Writes are ordered ledger, valuation, identity, hook, then programmable protection.
            // A throw at any step, including the final exact check, rolls everything back and
            // closes the transaction before rethrowing the original error.
            try {
                for (backup in postimageByRoot.values) {
                    stores.ledger.replaceBackupSnapshot(backup.paymentLedger.toSnapshot())
                }
                for (backup in postimageByRoot.values) {
                    stores.valuation.replaceBackupSnapshot(backup.paymentValuation.toSnapshot())
                }
                stores.identity.replaceBackupSnapshot(identityPostimage)
                // Lets a test inject a failure or observe state after identity is written but
                // before programmable restore, exercising a rollback with partial writes.
                afterIdentityPersistForTesting()
                for (backup in postimageByRoot.values) {
                    applyProgrammable(stores, backup.programmableProtection)
                }
                requireExactPostimage()
                applied = true
            } catch (thrown: Throwable) {
                rollbackInto(thrown)
                close()
                throw thrown
            }
        }

        /**
         * Any rollback step failure is recorded on `error`, and the error is thrown only if at
         * least one step failed. A clean rollback returns normally, and the stores are closed
         * either way.
         */
        suspend fun rollback() {
            if (closed) return
            val error = IllegalStateException("wallet_v2_advanced_restore_rollback")
            rollbackInto(error)
            close()
            // Rollback failures are attached as suppressed exceptions.
            error.suppressed.firstOrNull()?.let { cleanupFailure -> throw error }
        }

        /**
         * Ends a successful restore by releasing the stores without touching the data.
         */
        fun complete() {
            check(applied)
            close()
        }

        /** Test-only: closes the transaction without rolling back. */
        internal fun abandonAfterSimulatedProcessDeathForTesting() {
            close()
        }

        /** Requires the stores to hold exactly the restored backup state. */
        private suspend fun requireExactPostimage() {
            // Programmable state is checked per root against the expectation derived from the same
            // bundle that was applied.
            for (backup in postimageByRoot.values) {
                require(stores.ledger.backupSnapshot(backup.walletRootId) == backup.paymentLedger.toSnapshot())
                require(stores.valuation.backupSnapshot(backup.walletRootId) == backup.paymentValuation.toSnapshot())
                requireProgrammablePostimage(stores, backup.programmableProtection)
            }
            require(stores.identity.backupSnapshot() == identityPostimage.normalizedIdentity())
        }

        /**
         * Checks the stores against the captured preimage. The programmable check reuses
         * `requireProgrammablePostimage` with the preimage section as the expected state. Identity
         * is read allowing unowned contacts because the raw preimage may contain them.
         */
        suspend fun requireExactPreimage() {
            for (backup in preimageByRoot.values) {
                require(
                    stores.ledger.backupSnapshot(backup.walletRootId) ==
                        backup.paymentLedger.toSnapshot()
                )
                require(
                    stores.valuation.backupSnapshot(backup.walletRootId) ==
                        backup.paymentValuation.toSnapshot()
                )
                requireProgrammablePostimage(stores, backup.programmableProtection)
            }
            require(
                stores.identity.backupSnapshotAllowingUnowned() ==
                    identityPreimage.normalizedIdentity()
            )
        }

        /**
         * Each step runs even if an earlier one failed, and `applied` is reset afterwards, so a
         * later `capturePersistentPostimage` or `complete` fails its state check.
         */
        suspend fun rollbackInto(owner: Throwable) {
            // Restores programmable protection, identity, valuation and ledger from the
            // preimage (roots in reverse order), then verifies the result. Every failure
            // is attached to the owner as suppressed instead of aborting the rollback.
            for (backup in preimageByRoot.values.toList().asReversed()) {
                runCatching {
                    applyProgrammable(stores, backup.programmableProtection)
                }.onFailure(owner::addSuppressed)
            }
            runCatching {
                // Restores the raw identity preimage, including contacts without owner rows,
                // through the store's dedicated path for that case.
                stores.identity.restoreBackupSnapshotAfterFailedOwnerCleanup(identityPreimage)
            }.onFailure(owner::addSuppressed)
            for (backup in preimageByRoot.values.toList().asReversed()) {
                runCatching {
                    stores.valuation.replaceBackupSnapshot(backup.paymentValuation.toSnapshot())
                }.onFailure(owner::addSuppressed)
            }
            for (backup in preimageByRoot.values.toList().asReversed()) {
                runCatching {
                    stores.ledger.replaceBackupSnapshot(backup.paymentLedger.toSnapshot())
                }.onFailure(owner::addSuppressed)
            }
            runCatching { requireExactPreimage() }.onFailure(owner::addSuppressed)
            applied = false
        }

        /**
         * Idempotent: the second and later calls return without closing the stores again.
         */
        private fun close() {
            if (closed) return
            closed = true
            stores.close()
        }
    }
}

/**
 * A selection must name at least one scope.
 */
data class WalletV2AdvancedBackupSelection(
    val scopes: List<WalletV2AdvancedBackupScope>
) {
    init { require(scopes.isNotEmpty()) }
}

private const val advancedPersistentPackageVersion = 1
/**
 * Package header marker, written first by the encoder and compared in constant time by the
 * decoder.
 */
private val advancedPersistentPackageMagic = "ALNEMEX_ADVANCED_SQLITE_PACKAGE_V1".toByteArray(Charsets.US_ASCII)

/**
 * With exactly one bundle, the whole canonical bundle is restored through the programmable restore
 * coordinator. Otherwise the root's material is cleared and its vault, scheduled and inactivity
 * programmable lists are replaced with empty ones. Apply and rollback both use this, so the same
 * code writes postimages and preimages.
 */
internal suspend fun applyProgrammable(
    stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
    value: WalletV2ProgrammableProtectionBackup,
) {
    val bundle = value.bundles.singleOrNull()
    if (bundle != null) {
        stores.programmableRestore.restoreCanonicalBackupPostimage(
            bundle.canonicalBundleJson.toByteArray(StandardCharsets.UTF_8),
        )
        return
    }
    stores.material.replaceBackupPostimage(value.walletRootId, null)
    stores.vault.replaceProgrammableBackupPostimage(value.walletRootId, emptyList())
    stores.scheduled.replaceProgrammableBackupPostimage(value.walletRootId, emptyList())
    stores.inactivity.replaceProgrammableBackupPostimage(value.walletRootId, emptyList())
}

/**
 * List equality is order-sensitive. The expected lists are sorted by id, so this check holds only
 * when each store returns the root's programmable states in that same order.
 */
internal suspend fun requireProgrammablePostimage(
    stores: WalletV2AdvancedBackupCoordinator.AdvancedStores,
    expected: WalletV2ProgrammableProtectionBackup,
) {
    // Material is compared by content because the batches hold array-like artifacts that `==`
    // would compare by reference.
    val postimage = expectedProgrammablePostimage(expected)
    require(stores.material.snapshot(expected.walletRootId).materialContentEquals(postimage.material))
    require(stores.scheduled.programmableBackupStates(expected.walletRootId) == postimage.scheduled)
    require(stores.vault.programmableBackupStates(expected.walletRootId) == postimage.vaults)
    require(stores.inactivity.programmableBackupStates(expected.walletRootId) == postimage.inactivity)
}

/**
 * Derives what the stores should hold after restoring a section. No bundle (or more than one)
 * means no material and empty lifecycle lists. Otherwise the decoded bundle must agree with the
 * section's id, export time, root and network, and its contracts are projected and split by
 * lifecycle type.
 */
private fun expectedProgrammablePostimage(
    expected: WalletV2ProgrammableProtectionBackup,
): ExpectedProgrammablePostimage {
    val bundleBackup = expected.bundles.singleOrNull()
        ?: return ExpectedProgrammablePostimage(null, emptyList(), emptyList(), emptyList())
    val bundle = ProgrammableBackupMaterialNativeJson.decode(
        bundleBackup.canonicalBundleJson.toByteArray(StandardCharsets.UTF_8),
    )
    // The id and export time in the section must match those inside the canonical bytes, so an
    // edited section cannot pair with a different bundle.
    require(bundle.backupId == bundleBackup.backupId)
    require(bundle.exportedAtMillis == bundleBackup.exportedAtMillis)
    require(bundle.snapshot.walletRootId == expected.walletRootId)
    require(
        (expected.network == "testnet" && bundle.snapshot.network.wireValue == "testnet-10") ||
            (expected.network == "mainnet" && bundle.snapshot.network.wireValue == "devnet"),
    )
    val projections = NativeProgrammableBackupLifecycleProjector().preflightAndProject(bundle.snapshot)
    // Every contract in the bundle must project to exactly one lifecycle, in the same order.
    require(projections.map { it.contractId } == bundle.snapshot.contracts.map { it.contractId })
    // Only scheduled-payment lifecycles contribute here, ordered by job id. Vault and inactivity
    // lifecycles keep their current and previous states as restore candidates, ordered by vault
    // id.
    val scheduled = projections
        .mapNotNull { (it.lifecycle as? ProgrammableBackupTypedLifecycle.ScheduledPayment)?.state }
        .sortedBy { it.jobId }
    val vaults = projections
        .mapNotNull { projection ->
            (projection.lifecycle as? ProgrammableBackupTypedLifecycle.Vault)?.let {
                ProgrammableBackupVaultLifecycleRestoreCandidate(it.current, it.previous)
            }
        }
        .sortedBy { it.current.vaultId }
    val inactivity = projections
        .mapNotNull { projection ->
            (projection.lifecycle as? ProgrammableBackupTypedLifecycle.InactivityVault)?.let {
                ProgrammableBackupInactivityVaultRestoreCandidate(it.current, it.previous)
            }
        }
        .sortedBy { it.current.state.vaultId }
    return ExpectedProgrammablePostimage(bundle.snapshot, scheduled, vaults, inactivity)
}

/**
 * Both null counts as equal, and one null as unequal. Sizes are compared before `zip` because
 * `zip` stops at the shorter list and would otherwise ignore extra items.
 */
private fun ProgrammableBackupMaterialBatch?.materialContentEquals(other: ProgrammableBackupMaterialBatch?): Boolean {
    if (this == null || other == null) {
        return this == null && other == null
    }
    return walletRootId == other.walletRootId &&
        network == other.network &&
        artifacts.size == other.artifacts.size &&
        contracts.size == other.contracts.size &&
        artifacts.zip(other.artifacts).all { (left, right) -> left.contentEquals(right) } &&
        contracts.zip(other.contracts).all { (left, right) -> left.contentEquals(right) }
}

/**
 * Store snapshots carry no network, so the scope's network is added and the section version is
 * fixed at 1. `toSnapshot` drops both again.
 */
private fun PaymentLedgerBackupSnapshot.toBackup(network: String): WalletV2PaymentLedgerBackup =
    WalletV2PaymentLedgerBackup(1, walletRootId, network, intents, events, transactionBindings, revisions)

private fun WalletV2PaymentLedgerBackup.toSnapshot(): PaymentLedgerBackupSnapshot =
    PaymentLedgerBackupSnapshot(walletRootId, intents, events, transactionBindings, revisions)

private fun PaymentValuationBackupSnapshot.toBackup(network: String): WalletV2PaymentValuationBackup =
    WalletV2PaymentValuationBackup(
        1,
        walletRootId,
        network,
        valuations,
        revisions,
        acquisitionLots,
        allocationPlans,
        allocations,
    )

private fun WalletV2PaymentValuationBackup.toSnapshot(): PaymentValuationBackupSnapshot =
    PaymentValuationBackupSnapshot(walletRootId, valuations, revisions, acquisitionLots, allocationPlans, allocations)

/**
 * Keeps only rows of the given contacts across all four lists. Owner rows are not part of a
 * continuity section.
 */
internal fun WalletIdentityBackupSnapshot.toBackup(
    walletRootId: String,
    network: String,
    stableContactIds: Set<String>,
): WalletV2IdentityContinuityBackup =
    WalletV2IdentityContinuityBackup(
        1,
        walletRootId,
        network,
        contacts.filter { it.stableContactId in stableContactIds },
        history.filter { it.stableContactId in stableContactIds },
        chatBindings.filter { it.stableContactId in stableContactIds },
        deliveryCheckpoints.filter { it.stableContactId in stableContactIds },
    )

/**
 * Sorts every list into a fixed order so snapshots from a store, a merge or a backup can be
 * compared with `==`. The positional `copy` arguments follow the field order used by the
 * constructor call in `mergedIdentityPostimage`.
 */
internal fun WalletIdentityBackupSnapshot.normalizedIdentity(): WalletIdentityBackupSnapshot =
    copy(
        contacts.sortedBy { it.stableContactId },
        history.sortedWith(
            compareBy<WalletIdentityHistoryEntity> { it.stableContactId }.thenBy { it.identityAddress },
        ),
        chatBindings.sortedBy { it.stableContactId },
        deliveryCheckpoints.sortedWith(
            compareBy<WalletIdentityDeliveryEntity> { it.stableContactId }
                .thenBy { it.sequence }
                .thenBy { it.deliveryPacketId },
        ),
        owners.sortedWith(
            compareBy<WalletIdentityBackupOwnerEntity> { it.walletRootId }.thenBy { it.stableContactId },
        ),
    )

/**
 * Every address comparison in this file goes through trim plus US-locale lowercase, which keeps a
 * locale such as Turkish from changing the result.
 */
internal fun String.canonicalAddress(): String = trim().lowercase(Locale.US)

/**
 * Produces a package holding only the main database file. A TRUNCATE checkpoint must move every
 * WAL frame into the file, the file is synced and read, and any WAL bytes still present afterwards
 * abort the capture. The plain bytes are zeroed on every exit path after the read.
 */
internal fun checkpointAndCaptureDatabasePackage(
    context: Context,
    databaseName: String,
    database: RoomDatabase,
): ByteArray {
    database.openHelper.writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").use { cursor ->
        require(cursor.moveToFirst())
        // Columns: busy flag, frames in the WAL, frames checkpointed.
        val busy = cursor.getInt(0)
        val logFrames = cursor.getInt(1)
        val checkpointedFrames = cursor.getInt(2)
        require(busy == 0 && logFrames == checkpointedFrames)
        require(!cursor.moveToNext())
    }
    val databaseFile = context.getDatabasePath(databaseName)
    require(databaseFile.isFile)
    // 16 × 1024 × 1024 is 16,777,216 bytes. An empty or larger file is rejected before reading it
    // into memory.
    require(databaseFile.length() in 1L..16L * 1024L * 1024L)
    // Flushes the checkpointed pages to storage before reading, so the captured bytes match what
    // is durable on disk.
    RandomAccessFile(databaseFile, "rw").use { it.fd.sync() }
    val bytes = databaseFile.readBytes()
    require(bytes.isNotEmpty() && bytes.size <= 16 * 1024 * 1024)
    val walFile = File(databaseFile.path + "-wal")
    if (walFile.exists() && walFile.length() > 0L) {
        bytes.fill(0)
        throw IllegalStateException("wallet_v2_advanced_checkpoint_wal_not_empty")
    }
    try {
        return encodeAdvancedPersistentPackage(bytes, null)
    } finally {
        bytes.fill(0)
    }
}

/**
 * Returns null when the database file does not exist. Otherwise the database and WAL are read
 * twice and must be identical, and the first read is encoded with its WAL. Both reads are cleared
 * even when the comparison or encoding throws.
 */
internal fun captureStableAdvancedPersistentPackage(database: File): ByteArray? {
    // Two identical reads show that nothing wrote to the database in between.
    val first = readAdvancedPersistentFiles(database)
    val second = readAdvancedPersistentFiles(database)
    try {
        check(first.contentEquals(second)) { "wallet_v2_advanced_database_not_quiescent" }
        return first?.let { encodeAdvancedPersistentPackage(it.database, it.wal) }
    } finally {
        first?.clear()
        second?.clear()
    }
}

/**
 * The database, WAL and shm paths must not be symbolic links, and each must resolve into the
 * database's own directory. A WAL without a database is an error, and a missing database with no
 * WAL gives null. Sizes are capped at 16 MiB each, and an empty WAL is treated as absent.
 */
private fun readAdvancedPersistentFiles(database: File): AdvancedPersistentPackage? {
    val databaseFile = database.absoluteFile
    val walFile = File(database.path + "-wal").absoluteFile
    val shmFile = File(database.path + "-shm").absoluteFile
    val parent = requireNotNull(databaseFile.parentFile).canonicalFile
    for (file in listOf(databaseFile, walFile, shmFile)) {
        if (Files.isSymbolicLink(file.toPath()) || file.canonicalFile.parentFile != parent) {
            throw IllegalStateException("wallet_v2_advanced_database_path_invalid")
        }
    }
    val canonicalDatabase = databaseFile.canonicalFile
    val canonicalWal = walFile.canonicalFile
    if (!canonicalDatabase.exists()) {
        if (canonicalWal.exists()) {
            throw IllegalStateException("wallet_v2_advanced_database_orphan_wal")
        }
        return null
    }
    require(canonicalDatabase.isFile)
    require(canonicalDatabase.length() in 1L..16L * 1024L * 1024L)
    val databaseBytes = canonicalDatabase.readBytes()
    var walBytes: ByteArray? = null
    if (canonicalWal.exists()) {
        require(canonicalWal.isFile)
        require(canonicalWal.length() in 0L..16L * 1024L * 1024L)
        walBytes = canonicalWal.readBytes().takeIf { it.isNotEmpty() }
    }
    return AdvancedPersistentPackage(databaseBytes, walBytes)
}

/**
 * WALs count as equal when both are absent or both have the same bytes. One absent and one present
 * is a difference.
 */
private fun AdvancedPersistentPackage?.contentEquals(other: AdvancedPersistentPackage?): Boolean {
    if (this == null || other == null) {
        return this == null && other == null
    }
    if (!database.contentEquals(other.database)) {
        return false
    }
    if (wal != null && other.wal != null) {
        return wal.contentEquals(other.wal)
    }
    return wal == null && other.wal == null
}

// Layout: magic, version, database length, WAL length (-1 when absent), database bytes, WAL bytes.
private fun encodeAdvancedPersistentPackage(database: ByteArray, wal: ByteArray?): ByteArray {
    require(database.isNotEmpty())
    require(database.size <= 16 * 1024 * 1024)
    require(wal == null || wal.size <= 16 * 1024 * 1024)
    return ByteArrayOutputStream().use { stream ->
        DataOutputStream(stream).use { output ->
            output.write(advancedPersistentPackageMagic)
            output.writeInt(advancedPersistentPackageVersion)
            output.writeInt(database.size)
            output.writeInt(wal?.size ?: -1)
            output.write(database)
            if (wal != null) {
                output.write(wal)
            }
        }
        // The `use` blocks close the streams before the result is returned; closing a byte-array
        // stream does not discard its buffer.
        stream.toByteArray().also { require(it.size <= 28 * 1024 * 1024) }
    }
}

/**
 * Rejects anything the encoder would not produce: wrong magic or version, lengths outside range, a
 * WAL length of 0, or any missing or trailing bytes. A header shorter than expected throws from
 * `readFully` before any check runs.
 */
internal fun decodeAdvancedPersistentPackage(raw: ByteArray): AdvancedPersistentPackage {
    require(raw.size in 1..28 * 1024 * 1024)
    return DataInputStream(ByteArrayInputStream(raw)).use { input ->
        val magic = ByteArray(advancedPersistentPackageMagic.size)
        input.readFully(magic)
        val version = input.readInt()
        val databaseLength = input.readInt()
        val walLength = input.readInt()
        // `MessageDigest.isEqual` compares the marker without stopping at the first differing
        // byte.
        require(MessageDigest.isEqual(magic, advancedPersistentPackageMagic))
        require(version == advancedPersistentPackageVersion)
        require(databaseLength in 1..16 * 1024 * 1024)
        require(walLength == -1 || walLength in 1..16 * 1024 * 1024)
        // For a byte-array stream, `available` is exactly the unread byte count. With database
        // length 4096 and WAL length -1, exactly 4096 bytes must remain.
        require(input.available() == walLength.coerceAtLeast(0) + databaseLength)
        val databaseBytes = ByteArray(databaseLength)
        input.readFully(databaseBytes)
        val walBytes = walLength.takeIf { it >= 0 }?.let { length ->
            ByteArray(length).also { input.readFully(it) }
        }
        AdvancedPersistentPackage(databaseBytes, walBytes)
    }
}

/**
 * Writes the bytes to a uniquely named hidden file in the target's directory, syncs it, and
 * renames it over the target, so the target is either left whole or fully replaced. After a
 * successful rename the temporary name no longer exists and `delete` does nothing; after a failure
 * it removes the partial file.
 */
internal fun atomicRestoreAdvancedFile(target: File, bytes: ByteArray) {
    val parent = requireNotNull(target.parentFile)
    val temporary = File(parent, ".${target.name}.${UUID.randomUUID()}.restore-image")
    try {
        FileOutputStream(temporary).use { stream ->
            stream.write(bytes)
            stream.flush()
            stream.fd.sync()
        }
        Os.rename(temporary.absolutePath, target.absolutePath)
    } finally {
        temporary.delete()
    }
}

/**
 * A rename becomes durable only once its directory entry is synced. Callers run this on the
 * directory after `atomicRestoreAdvancedFile`, and the descriptor is closed even if `fsync`
 * throws.
 */
internal fun syncAdvancedImageDirectory(directory: File) {
    val descriptor = Os.open(directory.absolutePath, OsConstants.O_RDONLY, 0)
    try {
        Os.fsync(descriptor)
    } finally {
        Os.close(descriptor)
    }
}

/**
 * Returns the digest as 64 lowercase hex characters, two per byte.
 */
internal fun advancedImageSha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
