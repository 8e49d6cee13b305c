/*
 * Keeps a Room-backed registry of derived wallet addresses and, for each wallet root, one
 * communication receive state that points at the active identity address and an optional grace
 * address. Callers reserve addresses into capped payment or identity pools, later claim them into
 * the active state, and for the identity branch rotate the current receive address while the
 * previous one stays valid until a grace deadline. Entry points normalize and validate their
 * input, then read, compare and write inside database.withTransaction, so the checks and the
 * writes see one consistent database state. The DAO's conditional updates return affected-row
 * counts that must equal 1. Reads of a receive state re-check it against the address rows it names
 * and clear a grace address once its deadline has passed.
 */
package com.alnemex.android.wallet

import androidx.room.withTransaction

import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.data.StoredWallet
import com.alnemex.android.data.WalletRootMetadata
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.db.WalletCommunicationReceiveStateEntity
import com.alnemex.android.wallet.communication.WalletCommunicationAddressBranch
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolException
import com.alnemex.android.wallet.communication.WalletCommunicationAddressPoolFailure

import java.util.Locale
import java.util.UUID

/**
 * Room-backed registry of derived wallet addresses and their communication
 * receive state. Every mutation runs inside a database transaction.
 */
class WalletAddressRegistry(internal val database: AlneMexDatabase) {
    /**
     * Runs mirrorLegacyAddressInTransaction inside its own database transaction and returns the
     * row that call yields for this wallet and root.
     */
    suspend fun mirrorLegacyAddress(
        wallet: StoredWallet,
        root: WalletRootMetadata,
    ): WalletAddressEntity = database.withTransaction {
        mirrorLegacyAddressInTransaction(wallet, root)
    }

    /**
     * The record is normalized by validated inside the transaction, then written only if neither
     * its address nor its derivation path is stored yet. A stored row with the same derivation
     * identity is returned in place of the candidate, and a conflicting row makes insertIfAbsent
     * throw IllegalStateException.
     */
    suspend fun reserveDiscoveryAddress(record: WalletAddressEntity): WalletAddressEntity =
        database.withTransaction {
            insertIfAbsent(validated(record))
        }

    /**
     * Reserves one new payment address if the branch is below the reserve cap.
     * The reserved count is taken inside the same transaction as the insert.
     */
    suspend fun reservePoolAddress(
        record: WalletAddressEntity,
        maximumReserved: Int,
    ): WalletAddressEntity? {
        // The cap must lie in 1..32. A value outside that range throws IllegalArgumentException
        // before the database is touched.
        require(maximumReserved in 1..32)
        // Validation runs before the transaction opens. The candidate must be a reserved row in
        // the "payments" compartment with all three activation flags false, and its account, chain
        // and role must match exactly one WalletPrivateAddressBranch entry.
        val candidate = validatedPaymentPoolCandidate(record)
        return database.withTransaction {
            val dao = database.walletAddressDao()
            // The address lookup comes first. A row that already holds this address must agree on
            // root, key, network, scheme version, path, compartment and role, or the call fails.
            // If it agrees it stands for the reservation without counting against the cap, but it
            // is returned only while still reserved.
            dao.get(candidate.address)?.let { existing ->
                check(existing.hasSameDerivationIdentity(candidate)) {
                    "Wallet address is already bound to a different root or path"
                }
                // Only a still-reserved row is handed back; rows in any other
                // lifecycle state are never reused as pool entries.
                return@withTransaction existing.takeIf { it.state == "reserved" }
            }
            // This second lookup catches a different address already stored at the same root,
            // account, chain and index. A row found here must carry the same address and the same
            // derivation identity, or the call fails.
            dao.getByPath(
                walletRootId = candidate.walletRootId,
                account = candidate.account,
                chain = candidate.chain,
                addressIndex = candidate.addressIndex,
            )?.let { existing ->
                check(
                    existing.address == candidate.address &&
                        existing.hasSameDerivationIdentity(candidate),
                ) { "Wallet derivation path is already bound to another address" }
                return@withTransaction existing.takeIf { it.state == "reserved" }
            }
            // The cap is reached only by a fresh candidate, because both lookups above return
            // early. For example, with maximumReserved 3 and three reserved rows already in the
            // branch, the method returns null and inserts nothing.
            if (dao.countReservedPaymentBranch(
                    walletRootId = candidate.walletRootId,
                    account = candidate.account,
                    chain = candidate.chain,
                    role = candidate.role,
                ) >= maximumReserved
            ) return@withTransaction null

            // The row is read back by address after the insert rather than trusting the candidate.
            // A null read yields null, and a read-back row with another derivation identity fails
            // the check below.
            dao.insert(candidate)
            val persisted = dao.get(candidate.address) ?: return@withTransaction null
            check(persisted.hasSameDerivationIdentity(candidate)) {
                "Wallet address registry insert resolved to another derivation"
            }
            // A persisted row in any state other than "reserved" is not handed out as a pool
            // entry.
            persisted.takeIf { it.state == "reserved" }
        }
    }

    /**
     * Reserves one new address in a communication branch if that branch is below
     * the reserve cap.
     */
    suspend fun reserveCommunicationPoolAddress(
        record: WalletAddressEntity,
        maximumReserved: Int,
    ): WalletAddressEntity? {
        // Same cap range as the payment pool: 1..32, checked before any database work.
        require(maximumReserved in 1..32)
        // The candidate must be a reserved row in the "identity" compartment with all flags false,
        // and it must match exactly one WalletCommunicationAddressBranch.
        val candidate = validatedCommunicationPoolCandidate(record)
        // validatedCommunicationPoolCandidate already required exactly one matching entry, so
        // single resolves that same branch here and cannot fail on zero or several matches.
        val branch = WalletCommunicationAddressBranch.entries.single {
            candidate.account == it.account &&
                candidate.chain == it.chain &&
                candidate.role == it.role
        }
        return database.withTransaction {
            val dao = database.walletAddressDao()
            // Duplicate handling mirrors reservePoolAddress. An existing row with the same
            // derivation identity is returned only while reserved, and any other binding throws.
            dao.get(candidate.address)?.let { existing ->
                check(existing.hasSameDerivationIdentity(candidate)) {
                    "Wallet address is already bound to a different root or path"
                }
                return@withTransaction existing.takeIf { it.state == "reserved" }
            }
            // Finding another address at the same root and path, or a row with a different
            // identity there, is fatal.
            dao.getByPath(
                walletRootId = candidate.walletRootId,
                account = candidate.account,
                chain = candidate.chain,
                addressIndex = candidate.addressIndex,
            )?.let { existing ->
                check(
                    existing.address == candidate.address &&
                        existing.hasSameDerivationIdentity(candidate),
                ) { "Wallet derivation path is already bound to another address" }
                return@withTransaction existing.takeIf { it.state == "reserved" }
            }
            // Unlike the payment count, this count is keyed by root, chain and role only, with no
            // account argument.
            if (dao.countReservedCommunicationBranch(
                    walletRootId = candidate.walletRootId,
                    chain = branch.chain,
                    role = branch.role,
                ) >= maximumReserved
            ) return@withTransaction null

            // Insert, then re-read by address. A null read-back yields null, and a mismatched
            // identity fails the check.
            dao.insert(candidate)
            val persisted = dao.get(candidate.address) ?: return@withTransaction null
            check(persisted.hasSameDerivationIdentity(candidate)) {
                "Communication address insert resolved to another derivation"
            }
            persisted.takeIf { it.state == "reserved" }
        }
    }

    /**
     * Takes the first reserved address of the branch and activates it within
     * the same transaction.
     */
    suspend fun claimPoolAddress(
        walletRootId: String,
        branch: WalletPrivateAddressBranch,
    ): WalletAddressEntity? {
        // UUID.fromString throws on a malformed id. Its lowercase toString gives the same
        // canonical form that validated stores, so the lookups below match stored rows.
        val normalizedRootId = UUID.fromString(walletRootId).toString().lowercase()
        return database.withTransaction {
            val dao = database.walletAddressDao()
            // Picks whichever reserved row of the branch the DAO returns first. Null means the
            // pool is empty.
            val candidate = dao.firstReservedPaymentBranch(
                walletRootId = normalizedRootId,
                account = branch.account,
                chain = branch.chain,
                role = branch.role,
            ) ?: return@withTransaction null
            // The update is conditional on the row still being reserved in this branch. A count
            // other than 1 means another claim got there first, and the method returns null
            // instead of failing.
            val claimedCount = dao.claimPaymentAddressIfReserved(
                address = candidate.address,
                walletRootId = normalizedRootId,
                account = branch.account,
                chain = branch.chain,
                role = branch.role,
                activeForReceive = branch.activatesReceive,
            )
            if (claimedCount != 1) return@withTransaction null
            (dao.get(candidate.address) ?: error("Claimed wallet address disappeared")).also { claimed ->
                check(
                    claimed.walletRootId == normalizedRootId &&
                        claimed.compartment == "payments" &&
                        claimed.account == branch.account &&
                        claimed.chain == branch.chain &&
                        claimed.role == branch.role &&
                        claimed.state == "active" &&
                        claimed.activeForReceive == branch.activatesReceive &&
                        !claimed.activeForIdentity &&
                        !claimed.exposedToContacts,
                ) { "Claimed wallet address violated payment branch invariants" }
            }
        }
    }

    /**
     * Claims the reserved communication address a plan was built for. Branch
     * mismatches are fatal; a missing or no longer reserved row yields null.
     * Activating an identity also creates the root's receive state.
     */
    suspend fun claimCommunicationPoolAddress(
        walletRootId: String,
        branch: WalletCommunicationAddressBranch,
        expectedAddress: String,
        updatedAtMillis: Long = System.currentTimeMillis(),
    ): WalletAddressEntity? {
        // The id must already be canonical. An uppercase UUID normalizes to a different string, so
        // the require below rejects it rather than silently converting it.
        val normalizedRootId = UUID.fromString(walletRootId).toString().lowercase()
        require(normalizedRootId == walletRootId)
        // The expected address is trimmed and lowercased before lookup. An empty or all-blank
        // value is rejected.
        val normalizedAddress = expectedAddress.trim().lowercase(Locale.US)
        require(normalizedAddress.isNotEmpty())
        require(updatedAtMillis > 0L)
        return database.withTransaction {
            val dao = database.walletAddressDao()
            val receiveStateDao = database.walletCommunicationReceiveStateDao()
            // An address the registry does not know yields null.
            val candidate = dao.get(normalizedAddress) ?: return@withTransaction null
            // The row exists, but if it belongs to another root or branch the plan and the
            // registry disagree, which is treated as fatal.
            check(
                candidate.walletRootId == normalizedRootId &&
                    candidate.compartment == "identity" &&
                    candidate.account == branch.account &&
                    candidate.chain == branch.chain &&
                    candidate.role == branch.role,
            ) { "Plan-bound communication address violated branch invariants" }
            // A row that is no longer reserved, for example one already claimed by an earlier
            // attempt, yields null.
            if (candidate.state != "reserved") return@withTransaction null
            check(
                !candidate.activeForIdentity &&
                    !candidate.activeForReceive &&
                    !candidate.exposedToContacts,
            ) { "Reserved communication address violated activation invariants" }
            // When the branch activates an identity, the address must decode as a public-key
            // address whose prefix matches the row's network: "kaspa" for mainnet, "kaspatest"
            // otherwise. An existing active identity or an existing receive state for the root
            // makes the method return null, so a root never gains a second identity this way.
            if (branch.activatesIdentity) {
                val hrp = if (candidate.network == "mainnet") "kaspa" else "kaspatest"
                val parsed = KaspaAddress.decode(candidate.address)
                check(
                    parsed != null &&
                        parsed.type == KaspaAddressType.PubKey &&
                        parsed.hrp == hrp,
                ) { "Reserved communication identity address is not canonical" }
                if (dao.countActiveCommunicationIdentities(normalizedRootId) != 0) return@withTransaction null
                if (receiveStateDao.get(normalizedRootId) != null) return@withTransaction null
            }
            // Arguments are positional in the order address, root, chain, role,
            // activates-identity. Only a still-reserved row is moved, and a count other than 1
            // yields null.
            val claimedCount = dao.claimCommunicationAddressIfReserved(
                normalizedAddress,
                normalizedRootId,
                branch.chain,
                branch.role,
                branch.activatesIdentity,
            )
            if (claimedCount != 1) return@withTransaction null
            // The row was just updated in this transaction, so its absence is an error rather than
            // a null result.
            val claimed = dao.get(normalizedAddress) ?: error("Claimed communication address disappeared")
            check(
                claimed.state == "active" &&
                    claimed.activeForIdentity == branch.activatesIdentity &&
                    !claimed.activeForReceive &&
                    !claimed.exposedToContacts &&
                    claimed.compartment == "identity",
            ) { "Claimed communication address violated branch invariants" }
            // A newly active identity gets its receive state in the same transaction, starting at
            // sequence 0 with no grace address. Later snapshots and rotations then find it.
            if (branch.activatesIdentity) {
                receiveStateDao.insert(
                    WalletCommunicationReceiveStateEntity(
                        walletRootId = normalizedRootId,
                        network = claimed.network,
                        currentAddress = claimed.address,
                        graceAddress = null,
                        graceUntilMillis = null,
                        sequence = 0L,
                        updatedAtMillis = updatedAtMillis,
                    ),
                )
            }
            claimed
        }
    }

    /**
     * Returns the root's communication receive state, creating it from the single
     * active identity address when none is stored yet.
     */
    suspend fun communicationReceiveSnapshot(
        walletRootId: String,
        network: String,
        nowMillis: Long,
    ): WalletCommunicationReceiveSnapshot? {
        // Both id and network must already be canonical. For example, "Mainnet" or " mainnet"
        // fails the require rather than being corrected.
        val normalizedRootId = UUID.fromString(walletRootId).toString().lowercase(Locale.US)
        require(normalizedRootId == walletRootId)
        val normalizedNetwork = network.trim().lowercase(Locale.US)
        require(normalizedNetwork == network)
        require(normalizedNetwork == "mainnet" || normalizedNetwork == "testnet")
        require(nowMillis > 0L)
        return database.withTransaction {
            val receiveStateDao = database.walletCommunicationReceiveStateDao()
            val dao = database.walletAddressDao()
            // A stored state is validated against the registry and may have an expired grace
            // address cleared before it is returned.
            receiveStateDao.get(normalizedRootId)?.let { stored ->
                return@withTransaction resolvedCommunicationReceiveSnapshot(stored, normalizedNetwork, nowMillis)
            }
            // With no stored state, the state is rebuilt from the active identity rows. More than
            // one such row is an IllegalStateException, and none yields null.
            val activeIdentities = dao.listActiveCommunicationIdentities(normalizedRootId)
            check(activeIdentities.size <= 1) {
                "Communication receive state has multiple active identities"
            }
            val current = activeIdentities.firstOrNull() ?: return@withTransaction null
            // The single active identity must belong to the requested network, or the call fails
            // instead of creating a state.
            check(current.network == normalizedNetwork) {
                "Communication receive state network does not match wallet root"
            }
            // A created state starts at sequence 0 with no grace, stamped with nowMillis. It is
            // inserted before being resolved, so the resolver sees a row it can reference.
            val created = WalletCommunicationReceiveStateEntity(
                walletRootId = normalizedRootId,
                network = normalizedNetwork,
                currentAddress = current.address,
                graceAddress = null,
                graceUntilMillis = null,
                sequence = 0L,
                updatedAtMillis = nowMillis,
            )
            receiveStateDao.insert(created)
            resolvedCommunicationReceiveSnapshot(created, normalizedNetwork, nowMillis)
        }
    }

    /**
     * Moves the communication identity from the current address to a reserved
     * new one, keeping the old address as grace address until graceUntilMillis.
     * Replaying an already applied rotation returns the stored result.
     */
    suspend fun rotateCommunicationReceiveState(
        walletRootId: String,
        expectedCurrentAddress: String,
        expectedNewAddress: String,
        nextSequence: Long,
        graceUntilMillis: Long,
        updatedAtMillis: Long,
        nowMillis: Long,
        expectedCurrentPublicKeyHex: String? = null,
        expectedCurrentAddressIndex: Int? = null,
        expectedNewPublicKeyHex: String? = null,
        expectedNewAddressIndex: Int? = null,
    ): WalletCommunicationReceiveSnapshot {
        // runCatching turns a malformed id into null. The null then fails the comparison below, so
        // bad input surfaces as InvalidRotation rather than IllegalArgumentException.
        val normalizedRootId = runCatching {
            UUID.fromString(walletRootId).toString().lowercase(Locale.US)
        }.getOrNull()
        val currentAddress = expectedCurrentAddress.trim().lowercase(Locale.US)
        val newAddress = expectedNewAddress.trim().lowercase(Locale.US)
        // The four binding values must be all present or all absent. A partial set is rejected as
        // InvalidRotation.
        val bindingValuesAreComplete = expectedCurrentPublicKeyHex != null &&
            expectedCurrentAddressIndex != null &&
            expectedNewPublicKeyHex != null &&
            expectedNewAddressIndex != null
        val bindingValuesAreAbsent = expectedCurrentPublicKeyHex == null &&
            expectedCurrentAddressIndex == null &&
            expectedNewPublicKeyHex == null &&
            expectedNewAddressIndex == null
        // Every input failure maps to InvalidRotation. Addresses must already be trimmed,
        // lowercase and distinct, times must be positive, and the grace deadline must follow the
        // update time.
        if (normalizedRootId != walletRootId ||
            currentAddress != expectedCurrentAddress ||
            newAddress != expectedNewAddress ||
            currentAddress.isEmpty() ||
            newAddress.isEmpty() ||
            currentAddress == newAddress ||
            nextSequence <= 0L ||
            updatedAtMillis <= 0L ||
            nowMillis <= 0L ||
            graceUntilMillis <= updatedAtMillis ||
            (!bindingValuesAreComplete && !bindingValuesAreAbsent)
        ) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidRotation)
        }
        // For example, updatedAtMillis 1_000_000 and graceUntilMillis 4_600_000 give a 3_600_000
        // ms window, exactly the one-hour minimum, which passes. With nowMillis 1_000_000, an
        // update at 1_400_000 leads by 400_000 and is rejected.
        val graceWindowMillis = graceUntilMillis - updatedAtMillis
        // Grace lasts between one hour and 90 days; the update time may lead the
        // clock by at most five minutes.
        if (graceWindowMillis !in 3_600_000L..7_776_000_000L ||
            (updatedAtMillis > nowMillis && updatedAtMillis - nowMillis > 300_000L)
        ) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.InvalidRotation)
        }
        // nowMillis equal to graceUntilMillis still passes. Only a deadline already behind the
        // clock raises RotationExpired.
        if (nowMillis > graceUntilMillis) {
            throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RotationExpired)
        }
        return database.withTransaction {
            val receiveStateDao = database.walletCommunicationReceiveStateDao()
            val dao = database.walletAddressDao()
            val identity = WalletCommunicationAddressBranch.Identity
            // A root with no receive state has never activated an identity, so rotating it is a
            // RegistryConflict. The raw walletRootId is safe to use here because it was checked
            // equal to its canonical form.
            val stored = receiveStateDao.get(walletRootId)
                ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
            val current = dao.get(currentAddress)
            val next = dao.get(newAddress)
            // Binding values are checked before the replay test, so an idempotent replay is also
            // rejected if the keys or indexes no longer match the stored rows.
            if (bindingValuesAreComplete) {
                val bindingMatches = current != null && next != null &&
                    current.walletRootId == walletRootId &&
                    next.walletRootId == walletRootId &&
                    current.network == stored.network &&
                    next.network == stored.network &&
                    current.account == identity.account &&
                    next.account == identity.account &&
                    current.chain == identity.chain &&
                    next.chain == identity.chain &&
                    current.compartment == "identity" &&
                    next.compartment == "identity" &&
                    current.role == identity.role &&
                    next.role == identity.role &&
                    current.publicKeyHex == expectedCurrentPublicKeyHex &&
                    next.publicKeyHex == expectedNewPublicKeyHex &&
                    current.addressIndex == expectedCurrentAddressIndex &&
                    next.addressIndex == expectedNewAddressIndex
                if (!bindingMatches) {
                    throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
                }
            }
            // A state that already records exactly this rotation, with the same addresses,
            // deadline, sequence and time, is returned as-is. Retrying a rotation that was applied
            // therefore succeeds without writing.
            if (stored.currentAddress == newAddress &&
                stored.graceAddress == currentAddress &&
                stored.graceUntilMillis == graceUntilMillis &&
                stored.sequence == nextSequence &&
                stored.updatedAtMillis == updatedAtMillis
            ) {
                return@withTransaction resolvedCommunicationReceiveSnapshot(stored, stored.network, nowMillis)
            }
            // The stored current address must be the expected one, and the sequence must advance
            // by exactly one: stored 4 accepts only 5. The Long.MAX_VALUE guard keeps sequence + 1
            // from overflowing, and updatedAtMillis must strictly increase.
            if (stored.currentAddress != currentAddress ||
                stored.sequence == Long.MAX_VALUE ||
                stored.sequence + 1L != nextSequence ||
                updatedAtMillis <= stored.updatedAtMillis
            ) {
                throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
            }
            // A previous grace address whose deadline is at or after nowMillis blocks a new
            // rotation. This keeps at most one grace address at a time.
            stored.graceUntilMillis?.let { storedGraceUntil ->
                if (storedGraceUntil >= nowMillis) {
                    throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.GraceActive)
                }
            }
            // These row checks apply whether or not binding values were supplied. Current must be
            // the root's active identity, and next must be an untouched reserved identity row on
            // the same network.
            if (current == null ||
                !isActiveCommunicationIdentity(current) ||
                current.walletRootId != walletRootId ||
                current.network != stored.network ||
                next == null ||
                next.walletRootId != walletRootId ||
                next.network != stored.network ||
                next.account != identity.account ||
                next.chain != identity.chain ||
                next.compartment != "identity" ||
                next.role != identity.role ||
                next.state != "reserved" ||
                next.activeForIdentity ||
                next.activeForReceive ||
                next.exposedToContacts
            ) {
                throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
            }
            // Four steps run in order and short-circuit: demote the current identity, claim the
            // new one, compare-and-set the receive state against the old sequence and update time,
            // then confirm exactly one active identity remains. Any failure throws, and the
            // exception leaving withTransaction rolls back the earlier writes.
            if (dao.demoteCommunicationIdentityIfCurrent(currentAddress, walletRootId) != 1 ||
                dao.claimCommunicationAddressIfReserved(newAddress, walletRootId, identity.chain, identity.role, true) != 1 ||
                receiveStateDao.rotateIfCurrent(
                    walletRootId,
                    currentAddress,
                    newAddress,
                    stored.sequence,
                    nextSequence,
                    stored.updatedAtMillis,
                    graceUntilMillis,
                    updatedAtMillis,
                ) != 1 ||
                dao.countActiveCommunicationIdentities(walletRootId) != 1
            ) {
                throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
            }
            // The state is re-read after the write so the returned snapshot reflects what the DAO
            // stored.
            val rotated = receiveStateDao.get(walletRootId)
                ?: throw WalletCommunicationAddressPoolException(WalletCommunicationAddressPoolFailure.RegistryConflict)
            resolvedCommunicationReceiveSnapshot(rotated, stored.network, nowMillis)
        }
    }

    /**
     * Claims the reserved payment address a plan was built for. Branch
     * mismatches are fatal; a missing or no longer reserved row yields null.
     */
    suspend fun claimPoolAddress(
        walletRootId: String,
        branch: WalletPrivateAddressBranch,
        expectedAddress: String,
    ): WalletAddressEntity? {
        // Unlike the communication claim, the id is normalized here instead of being required to
        // be canonical already.
        val normalizedRootId = UUID.fromString(walletRootId).toString().lowercase()
        val normalizedAddress = expectedAddress.trim().lowercase(Locale.US)
        require(normalizedAddress.isNotEmpty())
        return database.withTransaction {
            val dao = database.walletAddressDao()
            // An unknown address yields null.
            val candidate = dao.get(normalizedAddress) ?: return@withTransaction null
            // Branch and flag mismatches are fatal even for rows that are no longer reserved,
            // because this check runs before the state test.
            check(
                candidate.walletRootId == normalizedRootId &&
                    candidate.compartment == "payments" &&
                    candidate.account == branch.account &&
                    candidate.chain == branch.chain &&
                    candidate.role == branch.role &&
                    !candidate.activeForIdentity &&
                    !candidate.activeForReceive &&
                    !candidate.exposedToContacts,
            ) { "Plan-bound wallet address violated payment branch invariants" }
            // A row already claimed or moved on yields null.
            if (candidate.state != "reserved") return@withTransaction null
            // Conditional on the row still being reserved in this branch. A count other than 1
            // means a concurrent claim won, and the method returns null.
            val claimedCount = dao.claimPaymentAddressIfReserved(
                address = normalizedAddress,
                walletRootId = normalizedRootId,
                account = branch.account,
                chain = branch.chain,
                role = branch.role,
                activeForReceive = branch.activatesReceive,
            )
            if (claimedCount != 1) return@withTransaction null
            (dao.get(normalizedAddress) ?: error("Plan-bound claimed wallet address disappeared")).also { claimed ->
                check(
                    claimed.state == "active" &&
                        claimed.activeForReceive == branch.activatesReceive &&
                        !claimed.activeForIdentity &&
                        !claimed.exposedToContacts,
                ) { "Plan-bound claimed wallet address violated payment branch invariants" }
            }
        }
    }

    /**
     * Runs recordDiscoveryActivityInTransaction in its own database transaction and returns the
     * row it produces.
     */
    suspend fun recordDiscoveryActivity(
        address: String,
        used: Boolean,
        observedAtMillis: Long,
        lastTransactionAtMillis: Long?,
    ): WalletAddressEntity = database.withTransaction {
        recordDiscoveryActivityInTransaction(
            address = address,
            used = used,
            observedAtMillis = observedAtMillis,
            lastTransactionAtMillis = lastTransactionAtMillis,
        )
    }

    /**
     * Derivation checks run before the transaction opens, so the native derivation work happens
     * outside it. Only the already validated list is written.
     */
    suspend fun restoreValidated(
        wallet: StoredWallet,
        root: WalletRootMetadata,
        records: List<WalletAddressEntity>,
    ): List<WalletAddressEntity> {
        // Throws IllegalArgumentException on the first record that fails, before anything is
        // written.
        val validatedRecords = validatedRestoreRecords(wallet, root, records)
        return database.withTransaction { restoreValidatedInTransaction(validatedRecords) }
    }

    /**
     * Restores address rows and communication receive states in one transaction.
     * Only field validation happens here; derivation is not re-checked.
     */
    suspend fun restorePrevalidated(
        records: List<WalletAddressEntity>,
        communicationReceiveStates: List<WalletCommunicationReceiveStateEntity> = emptyList(),
        communicationReceiveStateAbsentRootIds: List<String> = emptyList(),
    ): List<WalletAddressEntity> {
        // Only the field checks in validated are applied to the records. Receive states and
        // absent-root ids are validated as whole batches before the transaction.
        val validatedRecords = records.map(::validated)
        val validatedCommunicationReceiveStates =
            validatedCommunicationReceiveStateRestoreCandidates(communicationReceiveStates)
        // Root ids listed as having no receive state may not overlap the roots of the supplied
        // states.
        val validatedCommunicationReceiveStateAbsentRootIds =
            validatedCommunicationReceiveStateAbsentRootIds(
                rootIds = communicationReceiveStateAbsentRootIds,
                receiveStates = validatedCommunicationReceiveStates,
            )
        return database.withTransaction {
            restorePrevalidatedInTransaction(
                validatedRecords,
                validatedCommunicationReceiveStates,
                validatedCommunicationReceiveStateAbsentRootIds,
            )
        }
    }

    /**
     * Applies the same input validation as restorePrevalidated, then passes the results to
     * validateRestoreConflictsInTransaction inside a transaction. It returns nothing.
     */
    suspend fun validateRestoreConflicts(
        records: List<WalletAddressEntity>,
        communicationReceiveStates: List<WalletCommunicationReceiveStateEntity> = emptyList(),
        communicationReceiveStateAbsentRootIds: List<String> = emptyList(),
    ) {
        val validatedRecords = records.map(::validated)
        val validatedCommunicationReceiveStates =
            validatedCommunicationReceiveStateRestoreCandidates(communicationReceiveStates)
        val validatedCommunicationReceiveStateAbsentRootIds =
            validatedCommunicationReceiveStateAbsentRootIds(
                rootIds = communicationReceiveStateAbsentRootIds,
                receiveStates = validatedCommunicationReceiveStates,
            )
        database.withTransaction {
            validateRestoreConflictsInTransaction(
                validatedRecords,
                validatedCommunicationReceiveStates,
                validatedCommunicationReceiveStateAbsentRootIds,
            )
        }
    }

    fun validatedRestoreRecords(
        wallet: StoredWallet,
        root: WalletRootMetadata,
        records: List<WalletAddressEntity>,
    ): List<WalletAddressEntity> {
        val validatedRoot = root.validatedFor(wallet)
        // An empty list is treated as a wallet holding only its legacy address, so one legacy
        // record is validated in its place.
        val inputRecords = records.ifEmpty { listOf(legacyRecord(wallet, validatedRoot)) }

        return inputRecords.map { original ->
            val candidate = validated(original)
            require(candidate.walletRootId == validatedRoot.walletRootId)
            require(candidate.network == validatedRoot.network)
            // A wallet with a blank mnemonic can only own path 0/0/0. That path must carry the
            // wallet's own address and public key, compared case-insensitively.
            if (wallet.mnemonic.isBlank()) {
                require(candidate.account == 0)
                require(candidate.chain == 0)
                require(candidate.addressIndex == 0)
                require(wallet.address.equals(candidate.address, ignoreCase = true))
                require(wallet.publicKeyHex.equals(candidate.publicKeyHex, ignoreCase = true))
            } else {
                // Any network value other than the testnet wire name derives as mainnet. The
                // network check against the root above keeps records consistent with it.
                val requestedNetwork =
                    if (wallet.network == CoreNetwork.Testnet.wireName) {
                        CoreNetwork.Testnet
                    } else {
                        CoreNetwork.Mainnet
                    }
                // Each record's path is re-derived from the mnemonic. The derived address and key
                // must match the record, ignoring case.
                val derived = NativeAlneMexCore.deriveWalletMaterialAtPath(
                    mnemonic = wallet.mnemonic,
                    network = requestedNetwork,
                    account = candidate.account,
                    chain = candidate.chain,
                    index = candidate.addressIndex,
                )
                require(derived.address.equals(candidate.address, ignoreCase = true))
                require(derived.publicKeyHex.equals(candidate.publicKeyHex, ignoreCase = true))
            }
            candidate
        }
    }

    private fun validatedCommunicationReceiveStateRestoreCandidates(
        states: List<WalletCommunicationReceiveStateEntity>,
    ): List<WalletCommunicationReceiveStateEntity> {
        // Duplicate roots in the batch are rejected. For example, two states for the same wallet
        // root fail here before any per-state check.
        require(states.map { it.walletRootId }.toSet().size == states.size)
        return states.onEach { state ->
            require(UUID.fromString(state.walletRootId).toString().lowercase(Locale.US) == state.walletRootId)
            require(state.network == "mainnet" || state.network == "testnet")
            // Stored addresses must already be trimmed and lowercase. Canonicalizing happens
            // nowhere on this path.
            require(state.currentAddress == state.currentAddress.trim().lowercase(Locale.US))
            require(state.currentAddress.isNotEmpty())
            requireCanonicalReceiveStateAddress(state.currentAddress, state.network)
            require(state.sequence >= 0L && state.updatedAtMillis > 0L)
            // Grace address and grace deadline are present together or absent together.
            require((state.graceAddress == null) == (state.graceUntilMillis == null))
            state.graceAddress?.let { grace ->
                require(grace == grace.trim().lowercase(Locale.US))
                // A grace address equal to the current address is rejected.
                require(grace != state.currentAddress)
            }
            state.graceUntilMillis?.let { require(it > 0L) }
            state.graceAddress?.let { requireCanonicalReceiveStateAddress(it, state.network) }
        }
    }

    /**
     * Validates the root ids that are restored without a receive state; they must
     * be canonical, unique and absent from the restored receive states.
     */
    private fun validatedCommunicationReceiveStateAbsentRootIds(
        rootIds: List<String>,
        receiveStates: List<WalletCommunicationReceiveStateEntity>,
    ): List<String> {
        // Each id must already be its canonical lowercase UUID string. A malformed id makes
        // UUID.fromString throw IllegalArgumentException.
        require(
            rootIds.all {
                UUID.fromString(it).toString().lowercase(Locale.US) == it
            },
        )
        require(rootIds.toSet().size == rootIds.size)
        // A root cannot be restored both with and without a receive state in the same batch.
        require(rootIds.toSet().intersect(receiveStates.mapTo(mutableSetOf()) { it.walletRootId }).isEmpty())
        return rootIds
    }

    private fun requireCanonicalReceiveStateAddress(address: String, network: String) {
        // Any network other than "mainnet" selects the "kaspatest" prefix. Callers have already
        // limited the network to mainnet or testnet.
        val hrp = if (network == "mainnet") "kaspa" else "kaspatest"
        val parsed = KaspaAddress.decode(address)
        require(
            parsed != null &&
                parsed.type == KaspaAddressType.PubKey &&
                parsed.hrp == hrp,
        )
    }

    /**
     * A receive state being restored must equal any stored state for the same root. Within the
     * supplied address batch, the root needs exactly one active identity that is the state's
     * current address on the same network.
     */
    internal suspend fun validateCommunicationReceiveStateRestoreCandidate(
        state: WalletCommunicationReceiveStateEntity,
        addresses: List<WalletAddressEntity>,
    ) {
        val existing = database.walletCommunicationReceiveStateDao().get(state.walletRootId)
        require(existing == null || existing == state)
        val rootAddresses = addresses.filter { it.walletRootId == state.walletRootId }
        val activeIdentities = rootAddresses.filter { isActiveCommunicationIdentity(it) }
        require(activeIdentities.size == 1)
        require(activeIdentities.single().address == state.currentAddress)
        require(activeIdentities.single().network == state.network)
        // A grace address must be present in the batch as a "used" identity-branch row on the same
        // network, with all activation flags off.
        state.graceAddress?.let { graceAddress ->
            val grace = requireNotNull(rootAddresses.firstOrNull { it.address == graceAddress })
            require(grace.network == state.network)
            require(grace.account == WalletCommunicationAddressBranch.Identity.account)
            require(grace.chain == WalletCommunicationAddressBranch.Identity.chain)
            require(grace.compartment == "identity")
            require(grace.role == WalletCommunicationAddressBranch.Identity.role)
            require(grace.state == "used")
            require(!grace.activeForIdentity)
            require(!grace.activeForReceive)
            require(!grace.exposedToContacts)
        }
    }

    /**
     * A root restored without a receive state must appear in the address batch and must not
     * already have a stored state.
     */
    internal suspend fun validateCommunicationReceiveStateAbsenceRestoreCandidate(
        walletRootId: String,
        addresses: List<WalletAddressEntity>,
    ) {
        require(addresses.any { it.walletRootId == walletRootId })
        require(database.walletCommunicationReceiveStateDao().get(walletRootId) == null)
    }

    /**
     * Checks a stored receive state against the registry rows it points at and
     * clears an expired grace address.
     */
    private suspend fun resolvedCommunicationReceiveSnapshot(
        stored: WalletCommunicationReceiveStateEntity,
        expectedNetwork: String,
        nowMillis: Long,
    ): WalletCommunicationReceiveSnapshot {
        // These are check rather than require calls: a stored state that breaks an invariant is
        // reported as corrupt data with IllegalStateException, not as bad caller input.
        check(UUID.fromString(stored.walletRootId).toString().lowercase(Locale.US) == stored.walletRootId)
        check(stored.network == expectedNetwork)
        check(stored.sequence >= 0L && stored.updatedAtMillis > 0L)
        check(stored.currentAddress == stored.currentAddress.trim().lowercase(Locale.US))
        check(stored.currentAddress.isNotEmpty())
        check((stored.graceAddress == null) == (stored.graceUntilMillis == null))
        check(stored.graceUntilMillis == null || stored.graceUntilMillis > 0L)
        check(stored.graceAddress == null || stored.graceAddress != stored.currentAddress)
        // The current address must decode as a public-key address with the network's prefix, then
        // exist in the registry as this root's active identity.
        val hrp = if (stored.network == "mainnet") "kaspa" else "kaspatest"
        val parsedCurrent = KaspaAddress.decode(stored.currentAddress)
        check(
            parsedCurrent != null &&
                parsedCurrent.type == KaspaAddressType.PubKey &&
                parsedCurrent.hrp == hrp,
        )
        val dao = database.walletAddressDao()
        val current = dao.get(stored.currentAddress)
            ?: error("Communication receive current address is missing")
        check(
            current.walletRootId == stored.walletRootId &&
                current.network == stored.network &&
                isActiveCommunicationIdentity(current),
        ) { "Communication receive current address violates registry invariants" }

        val grace = stored.graceAddress
        val graceUntil = stored.graceUntilMillis
        // The deadline is inclusive. For example, with graceUntilMillis 5_000, a nowMillis of
        // 5_000 keeps the grace address and 5_001 clears it.
        if (grace == null || graceUntil == null || graceUntil >= nowMillis) {
            // The grace address stays valid through graceUntilMillis itself and
            // expires only once nowMillis has passed it.
            var activeGrace: WalletAddressEntity? = null
            // A live grace address must be canonical and still present as a "used" identity row of
            // the same root and network with all flags off. Only then is it returned in the
            // snapshot.
            if (grace != null) {
                check(grace == grace.trim().lowercase(Locale.US))
                val parsedGrace = KaspaAddress.decode(grace)
                check(
                    parsedGrace != null &&
                        parsedGrace.type == KaspaAddressType.PubKey &&
                        parsedGrace.hrp == hrp,
                )
                val address = dao.get(grace) ?: error("Communication receive grace address is missing")
                check(
                    address.walletRootId == stored.walletRootId &&
                        address.network == stored.network &&
                        address.account == WalletCommunicationAddressBranch.Identity.account &&
                        address.chain == WalletCommunicationAddressBranch.Identity.chain &&
                        address.compartment == "identity" &&
                        address.role == WalletCommunicationAddressBranch.Identity.role &&
                        address.state == "used" &&
                        !address.activeForIdentity &&
                        !address.activeForReceive &&
                        !address.exposedToContacts,
                ) { "Communication receive grace address violates registry invariants" }
                activeGrace = address
            }
            return WalletCommunicationReceiveSnapshot(
                state = stored,
                current = current,
                grace = activeGrace,
            )
        }

        // The clear is a compare-and-set on root, current address, grace address, deadline and
        // sequence. A count other than 1 means the stored state changed underneath and fails the
        // check.
        check(
            database.walletCommunicationReceiveStateDao()
                .clearExpiredGrace(
                    walletRootId = stored.walletRootId,
                    currentAddress = stored.currentAddress,
                    graceAddress = grace,
                    graceUntilMillis = graceUntil,
                    sequence = stored.sequence,
                ) == 1,
        ) { "Communication receive grace cleanup lost its compare-and-set" }
        // The returned state drops only the grace fields. The sequence is unchanged because
        // clearing an expired grace address does not count as a rotation.
        val cleared = stored.copy(graceAddress = null, graceUntilMillis = null)
        return WalletCommunicationReceiveSnapshot(
            state = cleared,
            current = current,
            grace = null,
        )
    }

    /** Whether the row is an active communication identity address. */
    private fun isActiveCommunicationIdentity(record: WalletAddressEntity): Boolean =
        record.account == WalletCommunicationAddressBranch.Identity.account &&
            record.chain == WalletCommunicationAddressBranch.Identity.chain &&
            record.compartment == "identity" &&
            record.role == WalletCommunicationAddressBranch.Identity.role &&
            (record.state == "active" || record.state == "used") &&
            record.activeForIdentity &&
            !record.activeForReceive &&
            !record.exposedToContacts

    /**
     * This method opens no transaction of its own, so callers wrap it to keep the lookups and the
     * insert atomic. A stored row is returned when it already matches, and a mismatch throws.
     */
    internal suspend fun insertIfAbsent(candidate: WalletAddressEntity): WalletAddressEntity {
        val dao = database.walletAddressDao()
        dao.get(candidate.address)?.let { existing ->
            check(existing.hasSameDerivationIdentity(candidate)) {
                "Wallet address is already bound to a different root or path"
            }
            return existing
        }
        // A path match is accepted when it holds the same address and is returned unchanged.
        dao.getByPath(
            walletRootId = candidate.walletRootId,
            account = candidate.account,
            chain = candidate.chain,
            addressIndex = candidate.addressIndex,
        )?.let { existing ->
            check(existing.address == candidate.address) {
                "Wallet derivation path is already bound to another address"
            }
            return existing
        }
        // The returned row is read back after the insert. A missing row is treated as an error.
        dao.insert(candidate)
        return dao.get(candidate.address) ?: error("Wallet address registry insert did not persist")
    }

    /**
     * Runs the same address and path conflict lookups as insertIfAbsent but writes nothing. It
     * either returns normally or throws IllegalStateException.
     */
    internal suspend fun validateLocalConflict(candidate: WalletAddressEntity) {
        val dao = database.walletAddressDao()
        dao.get(candidate.address)?.let { existing ->
            check(existing.hasSameDerivationIdentity(candidate)) {
                "Wallet address is already bound to a different root or path"
            }
        }
        dao.getByPath(
            walletRootId = candidate.walletRootId,
            account = candidate.account,
            chain = candidate.chain,
            addressIndex = candidate.addressIndex,
        )?.let { existing ->
            check(existing.address == candidate.address && existing.hasSameDerivationIdentity(candidate)) {
                "Wallet derivation path is already bound to another address"
            }
        }
    }

    /**
     * The upsert overwrites any row with the same key, with no identity comparison. Conflict
     * checks are expected to have been done already, for example by validateLocalConflict.
     */
    internal suspend fun restore(candidate: WalletAddressEntity): WalletAddressEntity {
        database.walletAddressDao().upsert(candidate)
        return database.walletAddressDao().get(candidate.address)
            ?: error("Wallet address registry restore did not persist")
    }

    /**
     * Reads without a transaction. The id is normalized so the lookup matches the stored canonical
     * form.
     */
    suspend fun listForRoot(walletRootId: String): List<WalletAddressEntity> {
        val root = UUID.fromString(walletRootId).toString().lowercase()
        return database.walletAddressDao().listForRoot(root)
    }

    suspend fun listForBranch(
        walletRootId: String,
        account: Int,
        chain: Int,
    ): List<WalletAddressEntity> {
        val root = UUID.fromString(walletRootId).toString().lowercase()
        // Same bounds that validated enforces on stored rows: account 0..4 and chain 0..1.
        require(account in 0 until 5)
        require(chain in 0 until 2)
        return database.walletAddressDao().listForBranch(root, account, chain)
    }

    /**
     * Returns the count from the address delete, the last expression in the block. The
     * receive-state and payment-request deletes run first in the same transaction, so a failure
     * leaves all three tables untouched.
     */
    suspend fun deleteForRoot(walletRootId: String): Int {
        val root = UUID.fromString(walletRootId).toString().lowercase()
        return database.withTransaction {
            // Receive state and payment requests of the root are removed in the
            // same transaction as its address rows.
            database.walletCommunicationReceiveStateDao().deleteForRoot(root)
            database.walletPaymentRequestDao().deleteForRoot(root)
            database.walletAddressDao().deleteForRoot(root)
        }
    }

    companion object {
        /**
         * validated rejects any compartment outside this set after trimming and lowercasing it.
         */
        private val supportedCompartments = setOf(
            "legacy",
            "payments",
            "identity",
            "savings",
            "recovery",
        )

        /**
         * Pool methods insert rows as "reserved", and claims require the row to be in that state
         * before moving it to "active".
         */
        private val supportedStates = setOf(
            "reserved",
            "active",
            "used",
            "retired",
            "archived",
        )

        /**
         * Exactly 64 lowercase hex characters. validated lowercases the key first, so uppercase
         * input still passes.
         */
        private val publicKeyPattern = Regex("^[0-9a-f]{64}$")

        /**
         * The legacy row sits at path 0/0/0 in the "legacy" compartment and role. It is active
         * with all three flags set, using the wallet's own address, key and creation time.
         */
        fun legacyRecord(
            wallet: StoredWallet,
            root: WalletRootMetadata,
        ): WalletAddressEntity {
            val validatedRoot = root.validatedFor(wallet)
            return validated(
                WalletAddressEntity(
                    walletRootId = validatedRoot.walletRootId,
                    address = wallet.address,
                    publicKeyHex = wallet.publicKeyHex,
                    network = wallet.network,
                    derivationSchemeVersion = validatedRoot.derivationSchemeVersion,
                    account = 0,
                    chain = 0,
                    addressIndex = 0,
                    compartment = "legacy",
                    role = "legacy",
                    label = null,
                    state = "active",
                    activeForReceive = true,
                    activeForIdentity = true,
                    exposedToContacts = true,
                    clusterId = null,
                    createdAtMillis = wallet.createdAtMillis,
                    firstSeenAtMillis = null,
                    lastUsedAtMillis = null,
                    lastScannedAtMillis = null,
                ),
            )
        }

        /**
         * Normalization runs before every check, so callers receive the canonical copy. For
         * example, a label of "  " becomes null and the address " KASPA:Q… " becomes lowercase and
         * trimmed.
         */
        internal fun validated(record: WalletAddressEntity): WalletAddressEntity {
            val normalized = record.copy(
                walletRootId = UUID.fromString(record.walletRootId).toString().lowercase(),
                address = record.address.trim().lowercase(),
                publicKeyHex = record.publicKeyHex.trim().lowercase(),
                network = record.network.trim().lowercase(Locale.ROOT),
                compartment = record.compartment.trim().lowercase(Locale.ROOT),
                role = record.role.trim().lowercase(Locale.ROOT),
                label = record.label?.trim()?.takeIf { it.isNotEmpty() },
                state = record.state.trim().lowercase(Locale.ROOT),
                clusterId = record.clusterId?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() },
            )
            require(normalized.network == "mainnet" || normalized.network == "testnet")
            // Only the prefix matching the network is checked here. Full address decoding is left
            // to other paths.
            require(
                normalized.address.startsWith(
                    if (normalized.network == "testnet") "kaspatest:" else "kaspa:",
                ),
            )
            require(publicKeyPattern.matches(normalized.publicKeyHex))
            // Only derivation scheme version 1 is accepted.
            require(normalized.derivationSchemeVersion == 1)
            require(normalized.account in 0 until 5)
            require(normalized.chain in 0 until 2)
            require(normalized.addressIndex >= 0)
            require(normalized.compartment in supportedCompartments)
            require(normalized.role.isNotEmpty())
            require(normalized.state in supportedStates)
            require(normalized.createdAtMillis >= 0L)
            listOf(
                normalized.firstSeenAtMillis,
                normalized.lastUsedAtMillis,
                normalized.lastScannedAtMillis,
            ).forEach { timestamp -> require(timestamp == null || timestamp >= 0L) }

            return normalized
        }

        /**
         * Runs validated, then requires exactly one matching WalletPrivateAddressBranch, using
         * singleOrNull so that both zero and several matches fail. The row must be a reserved
         * "payments" row with every flag false.
         */
        private fun validatedPaymentPoolCandidate(
            record: WalletAddressEntity,
        ): WalletAddressEntity {
            val candidate = validated(record)
            require(
                WalletPrivateAddressBranch.entries.singleOrNull {
                    candidate.account == it.account &&
                        candidate.chain == it.chain &&
                        candidate.role == it.role
                } != null,
            )
            require(candidate.compartment == "payments")
            require(candidate.state == "reserved")
            require(!candidate.activeForIdentity)
            require(!candidate.activeForReceive)
            require(!candidate.exposedToContacts)
            return candidate
        }

        /**
         * The same rules as the payment candidate, applied to WalletCommunicationAddressBranch and
         * the "identity" compartment.
         */
        private fun validatedCommunicationPoolCandidate(
            record: WalletAddressEntity,
        ): WalletAddressEntity {
            val candidate = validated(record)
            require(
                WalletCommunicationAddressBranch.entries.singleOrNull {
                    candidate.account == it.account &&
                        candidate.chain == it.chain &&
                        candidate.role == it.role
                } != null,
            )
            require(candidate.compartment == "identity")
            require(candidate.state == "reserved")
            require(!candidate.activeForIdentity)
            require(!candidate.activeForReceive)
            require(!candidate.exposedToContacts)
            return candidate
        }

        /**
         * Compares every field that fixes where an address came from. Lifecycle fields such as
         * state, flags, label and timestamps are ignored, so a re-reservation of a row that has
         * since changed state still matches.
         */
        private fun WalletAddressEntity.hasSameDerivationIdentity(
            other: WalletAddressEntity,
        ): Boolean =
            walletRootId == other.walletRootId &&
                address == other.address &&
                publicKeyHex == other.publicKeyHex &&
                network == other.network &&
                derivationSchemeVersion == other.derivationSchemeVersion &&
                account == other.account &&
                chain == other.chain &&
                addressIndex == other.addressIndex &&
                compartment == other.compartment &&
                role == other.role
    }
}
