package com.alnemex.android.wallet

import android.content.Context
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.identity.WalletIdentityBackupSnapshot
import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable

data class WalletV2AdvancedBackupSelection(
    val scopes: List<WalletV2AdvancedBackupScope>
) {
    /**
     * A selection with no scopes throws IllegalArgumentException.
     */
    init { require(scopes.isNotEmpty()) }
}

class WalletV2AdvancedBackupCoordinator(
    appContext: Context,
    private val database: AlneMexDatabase,
    private val lifecycle: WalletLifecycleCoordinator,
    private val identityRegistry: WalletIdentityRegistry,
    private val depositForget: suspend (String) -> Unit,
    private val senderNonceForget: suspend (String) -> Unit,
    private val walletEntropyImport: suspend (ByteArray) -> Unit,
    private val localHistoryForget: suspend (String) -> Unit,
    private val safeFileStaging: WalletV2SafeFileStaging = WalletV2SafeFileStaging(appContext)
) {
    /**
     * Validates and normalizes the scopes, then sorts them by root id so the output order does not
     * depend on input order.
     */
    private fun canonicalScopes(scopes: List<WalletV2AdvancedBackupScope>): List<WalletV2AdvancedBackupScope> {
        val rootIds = mutableSetOf<String>()
        val addresses = mutableMapOf<String, String>()
        return scopes.map { scope ->
            val normalizedId = UUID.fromString(scope.root.walletRootId).toString().lowercase(Locale.US)
            // The id must already be in lowercase canonical UUID form: an uppercase id parses but
            // fails the comparison. rootIds.add returns false on a repeated root, so duplicates
            // are rejected.
            require(normalizedId == scope.root.walletRootId && rootIds.add(normalizedId))
            require(scope.root.network == "mainnet" || scope.root.network == "testnet")
            val canonicalAddresses = scope.addresses.map(WalletAddressRegistry::validated)
            canonicalAddresses.forEach { address ->
                require(address.walletRootId == normalizedId)
                // put returns the earlier owner. The check allows an address listed twice under
                // the same root, but rejects one claimed by two roots.
                require(addresses.put(address.address, normalizedId) in listOf(normalizedId, null))
            }
            // The legacy address shares the address map, so it may not match an address owned by
            // another root.
            require(addresses.put(scope.root.legacyAddress.trim().lowercase(Locale.US), normalizedId) in listOf(normalizedId, null))
            scope.copy(root = scope.root.copy(walletRootId = normalizedId), addresses = canonicalAddresses)
        }.sortedBy { it.root.walletRootId }
    }

    /**
     * Maps each contact id to a sorted set of root ids. With no contacts it returns at once and
     * never queries the database.
     */
    private suspend fun assignIdentityRoots(
        snapshot: WalletIdentityBackupSnapshot,
        scopes: List<WalletV2AdvancedBackupScope>
    ): Map<String, Set<String>> {
        if (snapshot.contacts.isEmpty()) return emptyMap()
        val rootsById = scopes.associateBy { it.root.walletRootId }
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
        val activeAddresses = database.conversationDao().listConversations()
            .mapTo(mutableSetOf()) { it.peerAddress.canonicalAddress() }
        // mapNotNull drops local routes whose address belongs to none of the given scopes.
        val durableRoootsByPeer = database.conversationDao().durablePeerLocalRoutes()
            .groupBy { it.peerAddress.canonicalAddress() }
            .mapValues { (_, routes) ->
                routes.mapNotNull { rootByAddress[it.localRouteAddress.canonicalAddress()] }.toSet()
            }
        val ownerRoots = snapshot.owners.groupBy { it.stableContactId }
            .mapValues { (_, owners) ->
                owners.map { owner ->
                    val root = requireNotNull(rootsById[owner.walletRootId])
                    require(root.root.network == owner.network)
                    owner.walletRootId
                }.toSet()
            }
        val historyAddresses = snapshot.history.groupBy { it.stableContactId }
        // associateBy keeps the last binding when a contact id repeats.
        val bindingByContact = snapshot.chatBindings.associateBy { it.stableContactId }
        return snapshot.contacts.associate { contact ->
            val candidateAddresses = buildSet {
                // A candidate address counts only while a conversation with that peer exists.
                bindingByContact[contact.stableContactId]?.peerAddress?.canonicalAddress()
                    ?.takeIf(activeAddresses::contains)?.let(::add)
                listOfNotNull(contact.currentIdentityAddress, contact.previousIdentityAddress)
                    .map { it.canonicalAddress() }.filter(activeAddresses::contains).forEach(::add)
                historyAddresses[contact.stableContactId].orEmpty()
                    .map { it.identityAddress.canonicalAddress() }.filter(activeAddresses::contains).forEach(::add)
            }
            val durableRoots = candidateAddresses.flatMap { durableRoootsByPeer[it].orEmpty() }
            val roots = ownerRoots[contact.stableContactId].orEmpty() + durableRoots
            // A contact with no owner and no durable route fails the whole call.
            require(roots.isNotEmpty())
            // Roots reached through durable routes must also match the contact's network.
            require(roots.all { rootsById[it]?.root?.network == contact.network })
            contact.stableContactId to roots.toSortedSet()
        }
    }

}


@Serializable
private data class WalletV2AdvancedBackupManifest(
    val formatVersion: Int,
    val createdAt: String,
    val baseAlnemexIds: List<String>,
    val rootIds: List<String>,
    val lifecycleState: String,
    val nodeDatabaseSha256: String,
    val encryptionAlgorithm: String,
    val aadVersion: String
)

@Serializable
private data class WalletV2AdvancedBackupInner(
    val manifest: WalletV2AdvancedBackupManifest,
    val coreSnapshots: List<WalletCoreSnapshotEntity>,
    val roots: List<WalletRootEntity>,
    val addresses: List<WalletAddressEntity>,
    val providerRetention: List<WalletProviderRetentionDescriptorEntity>,
    val nodeDatabaseB64: String
)

@Serializable
private data class WalletV2AdvancedBackupOuter(
    val formatVersion: Int,
    val kdf: String,
    val cost: Int,
    val blockSize: Int,
    val parallelism: Int,
    val saltB64: String,
    val nonceB64: String,
    val ciphertextB64: String
)

private data class WalletV2AdvancedSqliteVacuumSource(
    val bytes: ByteArray,
    val sha256Hex: String
)

private data class WalletV2AdvancedImportPayload(
    val nodeDatabaseBytes: ByteArray,
    val nodeDatabaseSha256Hex: String,
    val manifestCreatedAt: String,
    val lifecycleState: String,
    val safety: WalletV2BackupSafetyStatus
)

private data class WalletV2AdvancedEnvelopeAad(
    val formatVersion: Int,
    val kdf: String,
    val cost: Int,
    val blockSize: Int,
    val parallelism: Int,
    val saltSha256: String,
    val nonceSha256: String
)

/**
 * Key order and spelling are fixed, because these bytes are authenticated. The aeadVersion and kdf
 * values come from WalletV2BackupCryptoCore constants, not from properties, so the kdf property
 * never changes the output.
 */
private val WalletV2AdvancedEnvelopeAad.canonicalJson: String
    get() = "{\"aeadVersion\":\"${WalletV2BackupCryptoCore.AAD_VERSION}\"," +
        "\"formatVersion\":$formatVersion," +
        "\"kdf\":\"${WalletV2BackupCryptoCore.KDF_ALGORITHM}\"," +
        "\"cost\":$cost,\"blockSize\":$blockSize,\"parallelism\":$parallelism," +
        "\"saltSha256\":\"$saltSha256\",\"nonceSha256\":\"$nonceSha256\"}"

/**
 * formatVersion is always ADVANCED_VERSION, whatever the envelope declares. Salt and nonce enter
 * only as SHA-256 hex, so any change to them or to cost, blockSize or parallelism changes the AAD
 * and AEAD authentication fails.
 */
private fun advancedAad(
    parsed: WalletV2AdvancedBackupOuter,
    salt: ByteArray,
    nonce: ByteArray
): ByteArray =
    WalletV2AdvancedEnvelopeAad(
        formatVersion = WalletV2BackupEnvelopeFormats.ADVANCED_VERSION,
        kdf = parsed.kdf,
        cost = parsed.cost,
        blockSize = parsed.blockSize,
        parallelism = parsed.parallelism,
        saltSha256 = sha256Hex(salt),
        nonceSha256 = sha256Hex(nonce)
    ).canonicalJson.encodeToByteArray()

private val WalletV2AdvancedBackupManifest.canonicalJson: String
    get() = "{\"formatVersion\":$formatVersion," +
        "\"createdAt\":\"$createdAt\"," +
        "\"baseAlnemexIds\":[${baseAlnemexIds.orEmpty().joinToString(prefix = "\"", postfix = "\"", separator = "\",\"") { it }}]," +
        "\"rootIds\":[${rootIds.joinToString(prefix = "\"", postfix = "\"", separator = "\",\"") { it }}]," +
        "\"lifecycleState\":\"$lifecycleState\"," +
        "\"nodeDatabaseSha256\":\"$nodeDatabaseSha256\"," +
        "\"encryptionAlgorithm\":\"$encryptionAlgorithm\"," +
        "\"aadVersion\":\"$aadVersion\"}"

/**
 * The lists are written in the order given and are not sorted here, so the caller fixes the byte
 * order.
 */
private val WalletV2AdvancedBackupInner.canonicalJson: String
    get() = "{\"manifest\":${manifest.canonicalJson}," +
        "\"coreSnapshots\":[${coreSnapshots.orEmpty().joinToString(",") { it.canonicalJson }}]," +
        "\"roots\":[${roots.orEmpty().joinToString(",") { it.canonicalJson }}]," +
        "\"addresses\":[${addresses.orEmpty().joinToString(",") { it.canonicalJson }}]," +
        "\"providerRetention\":[${providerRetention.orEmpty().joinToString(",") { it.canonicalJson }}]," +
        "\"nodeDatabaseB64\":\"$nodeDatabaseB64\"}"

private val WalletCoreSnapshotEntity.canonicalJson: String
    get() = "{\"walletRootId\":\"$walletRootId\",\"publicPayload\":\"$publicPayload\",\"updatedAtMillis\":$updatedAtMillis}"

private val WalletRootEntity.canonicalJson: String
    get() = "{\"walletRootId\":\"$walletRootId\"," +
        "\"network\":\"$network\",\"sourceKind\":\"$sourceKind\",\"signingAccount\":$signingAccount," +
        "\"signingKeyIndex\":$signingKeyIndex,\"destinationAccount\":$destinationAccount," +
        "\"destinationKeyIndex\":$destinationKeyIndex,\"balanceKeyIndex\":$balanceKeyIndex," +
        "\"publicProbeKeyIndex\":$publicProbeKeyIndex,\"legacyAddress\":\"$legacyAddress\"," +
        "\"legacyAddressKeyIndex\":$legacyAddressKeyIndex,\"createdAtMillis\":$createdAtMillis,\"stateVersion\":$stateVersion}"

private val WalletAddressEntity.canonicalJson: String
    get() = "{\"address\":\"$address\",\"walletRootId\":\"$walletRootId\"," +
        "\"derivationKind\":\"$derivationKind\",\"keyIndex\":$keyIndex," +
        "\"destinationAccount\":$destinationAccount,\"balanceScope\":\"${balanceScope.name}\",\"state\":\"${state.name}\"}"

private val WalletProviderRetentionDescriptorEntity.canonicalJson: String
    get() = "{\"descriptorBindingSha256\":\"$descriptorBindingSha256\"," +
        "\"walletRootId\":\"$walletRootId\",\"network\":\"$network\",\"capabilityMask\":$capabilityMask," +
        "\"state\":\"$state\",\"acceptedAtMillis\":$acceptedAtMillis," +
        "\"pruneEligibleAtMillis\":${pruneEligibleAtMillis ?: "null"},\"descriptorJson\":\"$descriptorJson\"}"

/**
 * Uses Locale.US so the default locale cannot alter lowercasing.
 */
internal fun String.canonicalAddress(): String = trim().lowercase(Locale.US)

/**
 * Keeps an address if it is in use or if its root and key index are in providerOnly. A root whose
 * addresses are all dropped is still kept.
 */
private fun normalizedSelection(
    scopes: List<WalletV2AdvancedBackupScope>,
    activeAddresses: Set<String>,
    providerOnly: Set<ProviderScopeKey>
): List<WalletV2AdvancedBackupScope> =
    scopes.map { scope ->
        val usedAddresses = activeAddresses.mapTo(mutableSetOf()) { it.canonicalAddress() }
        scope.copy(
            addresses = scope.addresses.filter { address ->
                address.address.canonicalAddress() in usedAddresses ||
                    ProviderScopeKey(scope.root.walletRootId, address.keyIndex) in providerOnly
            }
        )
    }.sortedBy { it.root.walletRootId }

/**
 * The scope's root replaces the stored one only when the ids are equal.
 */
private fun WalletRootEntity.selected(scope: WalletV2AdvancedBackupScope): WalletRootEntity =
    if (walletRootId == scope.root.walletRootId) scope.root else this

/**
 * Matches on derivation fields, not on the address string. Returns null, dropping the entry, when
 * its root is selected but the scope holds no match. Entries of unselected roots pass through
 * unchanged.
 */
private fun WalletAddressEntity.selected(
    scopes: List<WalletV2AdvancedBackupScope>
): WalletAddressEntity? {
    val scope = scopes.firstOrNull { it.root.walletRootId == walletRootId }
    return if (scope == null) this else scope.addresses.firstOrNull {
        it.walletRootId == walletRootId &&
            it.derivationKind == derivationKind && it.keyIndex == keyIndex &&
            it.destinationAccount == destinationAccount && it.balanceScope == balanceScope
    }
}

private data class ProviderScopeKey(
    val walletRootId: String,
    val keyIndex: Long
)
