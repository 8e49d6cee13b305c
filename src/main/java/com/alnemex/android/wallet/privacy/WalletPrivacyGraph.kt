/*
 * Merges a batch of transaction observations into a wallet's saved privacy state and groups linked
 * wallet addresses into clusters. evaluate first checks the prior observation records, then the
 * prior evidence against those records and the registry. It then normalizes each new observation,
 * fingerprints it and turns it into pairwise evidence. When an item is seen again, only its
 * earliest timestamp is kept. materializeClusters unions the evidence pairs with DisjointSet, and
 * every identifier is the injected hash, as lowercase hex, over newline-joined lines that start
 * with a tag. Any rule breach goes through fail and aborts the whole call, so no partial state is
 * returned.
 */
package com.alnemex.android.wallet.privacy

import com.alnemex.android.db.WalletAddressEntity
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.WalletAddressRegistry
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.math.min

object WalletPrivacyGraph {

    /**
     * Caps: at most 256 observations per batch, 1 to 128 inputs per observation, and at most 16
     * addresses in each of the change and internal lists.
     */
    const val MaximumBatchSize: Int = 256
    const val MaximumInputCount: Int = 128
    const val MaximumOutputCount: Int = 16

    /**
     * Rebuilds the full state rather than appending to it. Every output list is sorted, so the
     * same inputs give the same snapshot whatever the batch or map order.
     */
    fun evaluate(
        walletRootId: String,
        registry: Map<String, WalletAddressEntity>,
        observations: List<WalletPrivacyTransactionObservation>,
        priorState: WalletPrivacyGraphState,
        hashBytes: (ByteArray) -> ByteArray = ::defaultHashBytes,
    ): WalletPrivacySnapshot {
        // A registry entry that belongs to another root also rejects the whole call, because
        // clusters must never mix roots.
        if (!isCanonicalRootId(walletRootId) ||
            observations.size > MaximumBatchSize ||
            registry.values.any { it.walletRootId != walletRootId }
        ) fail(WalletPrivacyEngineFailure.InvalidRequest)

        // Prior observations are checked first because the prior evidence check needs their
        // timestamps.
        val observationRecords = validatedPriorObservations(
            priorState.observations,
            walletRootId,
        ).toMutableMap()
        val evidence = validatedPriorEvidence(
            priorState.evidence,
            walletRootId,
            registry,
            observationRecords,
            hashBytes,
        ).toMutableMap()

        // Every address named in an observation must be a registry key. normalize enforces this
        // against registry.keys.
        observations.forEach { raw ->
            val observed = raw.normalize(walletRootId, registry.keys)
            // The fingerprint excludes observedAtMillis, so seeing the same transaction again at
            // another time yields the same fingerprint.
            val fingerprint = digestHex(observed.toFingerprint(), hashBytes)
            val record = WalletPrivacyObservationRecord(
                walletRootId = walletRootId,
                transactionId = observed.transactionId,
                fingerprint = fingerprint,
                observedAtMillis = observed.observedAtMillis,
            )
            // A repeat is accepted only with identical content, and the earliest time wins: prior
            // 1000 and new 900 store 900. Different content under the same transaction id is an
            // ObservationConflict.
            observationRecords[record.transactionId]?.let { prior ->
                if (prior.fingerprint != record.fingerprint) {
                    fail(WalletPrivacyEngineFailure.ObservationConflict)
                }
                observationRecords[record.transactionId] = record.copy(
                    observedAtMillis = min(prior.observedAtMillis, record.observedAtMillis),
                )
            } ?: run {
                observationRecords[record.transactionId] = record
            }

            // Evidence also keeps the minimum time. It therefore stays equal to its observation
            // record's time, which validatedPriorEvidence requires on the next run.
            observed.deriveEvidence(hashBytes).forEach { item ->
                val existing = evidence[item.evidenceId]
                if (existing == null) {
                    evidence[item.evidenceId] = item
                } else {
                    // The same evidenceId carrying different fields counts as corrupt state, not
                    // as a new relation.
                    if (!existing.sameEvidenceIdentity(item)) {
                        fail(WalletPrivacyEngineFailure.InvalidState)
                    }
                    evidence[item.evidenceId] = existing.copy(
                        observedAtMillis = min(existing.observedAtMillis, item.observedAtMillis),
                    )
                }
            }
        }

        val finalObservations = observationRecords.values.sortedBy { it.transactionId }
        val finalEvidence = evidence.values.sortedWith(
            compareBy<WalletPrivacyEvidence> { it.evidenceId }.thenBy { it.transactionId },
        )
        return WalletPrivacySnapshot(
            walletRootId = walletRootId,
            addresses = registry.keys.sorted(),
            state = WalletPrivacyGraphState(finalObservations, finalEvidence),
            clusters = materializeClusters(walletRootId, registry, finalEvidence, hashBytes),
        )
    }

    /**
     * Builds the address-keyed map in the shape that evaluate takes. Each record must pass
     * WalletAddressRegistry.validated and match the requested root. Its address must decode as a
     * PubKey address with a 32-byte payload equal to its public key. A repeated address or a
     * repeated derivation path rejects the whole list.
     */
    fun validatedRegistry(
        records: List<WalletAddressEntity>,
        walletRootId: String,
    ): Map<String, WalletAddressEntity> {
        if (!isCanonicalRootId(walletRootId)) fail(WalletPrivacyEngineFailure.InvalidRequest)
        val byAddress = LinkedHashMap<String, WalletAddressEntity>()
        val byPath = HashSet<RegistryPath>()
        records.forEach { raw ->
            val record = runCatching { WalletAddressRegistry.validated(raw) }
                .getOrElse { fail(WalletPrivacyEngineFailure.InvalidRegistry) }
            val decoded = KaspaAddress.decode(record.address)
                ?: fail(WalletPrivacyEngineFailure.InvalidRegistry)
            val publicKey = record.publicKeyHex.decodeCanonicalHex()
            // Only "mainnet" maps to "kaspa". Every other network value expects "kaspatest".
            val expectedHrp = when (record.network) {
                "mainnet" -> "kaspa"
                else -> "kaspatest"
            }
            val path = RegistryPath(
                derivationSchemeVersion = record.derivationSchemeVersion,
                account = record.account,
                chain = record.chain,
                addressIndex = record.addressIndex,
            )
            // record == raw means validation must leave the record unchanged, so non-canonical
            // input is rejected instead of silently repaired.
            val valid = record == raw &&
                record.walletRootId == walletRootId &&
                decoded.type == KaspaAddressType.PubKey &&
                decoded.payload.size == 32 &&
                decoded.hrp == expectedHrp &&
                decoded.payload.contentEquals(publicKey)
            // put returns the earlier record when an address repeats, and add returns false when a
            // path repeats. Both count as invalid.
            if (!valid ||
                byAddress.put(record.address, record) != null ||
                !byPath.add(path)
            ) {
                fail(WalletPrivacyEngineFailure.InvalidRegistry)
            }
        }
        return byAddress
    }

    /**
     * Normalizes against the observation's own root id, so the root-id check in normalize always
     * compares a value with itself here.
     */
    fun deriveEvidence(
        observation: WalletPrivacyTransactionObservation,
        allowedAddresses: Set<String>,
        hashBytes: (ByteArray) -> ByteArray = ::defaultHashBytes,
    ): List<WalletPrivacyEvidence> = observation
        .normalize(observation.walletRootId, allowedAddresses)
        .deriveEvidence(hashBytes)

    /**
     * Requires the exact lowercase hyphenated form. An uppercase UUID, or a short form that
     * UUID.fromString accepts such as "1-1-1-1-1", reformats differently and returns false.
     */
    fun isCanonicalRootId(value: String): Boolean = try {
        UUID.fromString(value).toString().lowercase(Locale.ROOT) == value
    } catch (e: IllegalArgumentException) {
        false
    }

    private data class RegistryPath(
        val derivationSchemeVersion: Int,
        val account: Int,
        val chain: Int,
        val addressIndex: Int,
    )

    /**
     * SHA-256 yields the 32 bytes that digestHex insists on. An injected hash must do the same.
     */
    fun defaultHashBytes(bytes: ByteArray): ByteArray = MessageDigest
        .getInstance("SHA-256")
        .digest(bytes)

    /**
     * Each id and fingerprint must be 64 lowercase hex characters and the time must be
     * non-negative. A duplicate transaction id makes put return non-null and fails.
     */
    private fun validatedPriorObservations(
        observations: List<WalletPrivacyObservationRecord>,
        walletRootId: String,
    ): Map<String, WalletPrivacyObservationRecord> {
        val out = LinkedHashMap<String, WalletPrivacyObservationRecord>()
        observations.forEach { record ->
            if (record.walletRootId != walletRootId ||
                !record.transactionId.isLowerHex(32) ||
                !record.fingerprint.isLowerHex(32) ||
                record.observedAtMillis < 0 ||
                out.put(record.transactionId, record) != null
            ) fail(WalletPrivacyEngineFailure.InvalidState)
        }
        return out
    }

    /**
     * Recomputes each evidenceId from the item's fields, so an altered id or field fails. Both
     * addresses must still be in the registry, in strictly ascending order. The time must equal
     * its observation record's time, so evidence with no stored observation fails because null
     * never equals a Long.
     */
    private fun validatedPriorEvidence(
        records: List<WalletPrivacyEvidence>,
        walletRootId: String,
        registry: Map<String, WalletAddressEntity>,
        observations: Map<String, WalletPrivacyObservationRecord>,
        hashBytes: (ByteArray) -> ByteArray,
    ): Map<String, WalletPrivacyEvidence> {
        val out = LinkedHashMap<String, WalletPrivacyEvidence>()
        val relationKeys = hashSetOf<String>()
        records.forEach { item ->
            val relationKey = listOf(
                item.transactionId,
                item.kind.persistedValue,
                item.addressA,
                item.addressB,
            ).joinToString("\n")
            // relationKey rejects a second item for the same transaction, kind and pair even if
            // its evidenceId differs.
            val expectedId = evidenceId(
                walletRootId = walletRootId,
                transactionId = item.transactionId,
                kind = item.kind,
                addressA = item.addressA,
                addressB = item.addressB,
                hashBytes = hashBytes,
            )
            // The && chain stops at the first false, so put and add run only for items that passed
            // every earlier check.
            val valid = item.walletRootId == walletRootId &&
                item.transactionId.isLowerHex(32) &&
                item.evidenceId == expectedId &&
                item.linkageLevel == item.kind.linkageLevel &&
                item.addressA < item.addressB &&
                registry.containsKey(item.addressA) &&
                registry.containsKey(item.addressB) &&
                observations[item.transactionId]?.observedAtMillis == item.observedAtMillis &&
                item.observedAtMillis >= 0 &&
                out.put(item.evidenceId, item) == null &&
                relationKeys.add(relationKey)
            if (!valid) fail(WalletPrivacyEngineFailure.InvalidState)
        }
        return out
    }

    /**
     * Normalization validates rather than repairs: any address that trimming or lowercasing would
     * change is rejected. The only transformation is sorting each list.
     */
    private fun WalletPrivacyTransactionObservation.normalize(
        walletRootId: String,
        allowedAddresses: Set<String>,
    ): WalletPrivacyTransactionObservation {
        if (this.walletRootId != walletRootId ||
            !isCanonicalRootId(walletRootId) ||
            !transactionId.isLowerHex(32) ||
            inputAddresses.size !in 1..MaximumInputCount ||
            knownChangeAddresses.size > MaximumOutputCount ||
            internalTransferAddresses.size > MaximumOutputCount ||
            observedAtMillis < 0
        ) fail(WalletPrivacyEngineFailure.InvalidRequest)

        fun normalizedList(values: List<String>): List<String> {
            val seen = HashSet<String>()
            return values.map { raw ->
                val value = raw.trim().lowercase(Locale.ROOT)
                // seen rejects duplicates within a single list. The intersect checks below reject
                // an address that appears in two lists.
                if (value != raw || value !in allowedAddresses || !seen.add(value)) {
                    fail(WalletPrivacyEngineFailure.InvalidRequest)
                }
                value
            }.sorted()
        }

        val inputs = normalizedList(inputAddresses)
        val changes = normalizedList(knownChangeAddresses)
        val internals = normalizedList(internalTransferAddresses)
        val inputSet = inputs.toSet()
        val changeSet = changes.toSet()
        val internalSet = internals.toSet()
        // A lone input with no change or internal address would yield no pair, so it is rejected.
        // Example: inputs [a] with empty other lists fails, while inputs [a, b] passes.
        if (inputSet.intersect(changeSet).isNotEmpty() ||
            inputSet.intersect(internalSet).isNotEmpty() ||
            changeSet.intersect(internalSet).isNotEmpty() ||
            (inputs.size < 2 && changes.isEmpty() && internals.isEmpty())
        ) fail(WalletPrivacyEngineFailure.InvalidRequest)

        return copy(
            inputAddresses = inputs,
            knownChangeAddresses = changes,
            internalTransferAddresses = internals,
        )
    }

    /**
     * Builds a star from the anchor, the smallest sorted input, rather than every pair. n inputs,
     * c change and i internal addresses give (n-1)+c+i items. Example: inputs [a,b,c] and change
     * [d] give CommonInput a-b and a-c, plus KnownChange a-d.
     */
    private fun WalletPrivacyTransactionObservation.deriveEvidence(
        hashBytes: (ByteArray) -> ByteArray,
    ): List<WalletPrivacyEvidence> {
        // Guards the empty-input case with InvalidRequest instead of an exception.
        val anchor = inputAddresses.firstOrNull()
            ?: fail(WalletPrivacyEngineFailure.InvalidRequest)
        val items = ArrayList<WalletPrivacyEvidence>(
            (inputAddresses.size - 1).coerceAtLeast(0) +
                knownChangeAddresses.size +
                internalTransferAddresses.size,
        )
        inputAddresses.drop(1).forEach { other ->
            items += relation(
                WalletPrivacyEvidenceKind.CommonInput,
                anchor,
                other,
                hashBytes,
            )
        }
        knownChangeAddresses.forEach { other ->
            items += relation(
                WalletPrivacyEvidenceKind.KnownChange,
                anchor,
                other,
                hashBytes,
            )
        }
        internalTransferAddresses.forEach { other ->
            items += relation(
                WalletPrivacyEvidenceKind.InternalTransfer,
                anchor,
                other,
                hashBytes,
            )
        }
        // Sorting by evidenceId keeps the list independent of list order within the observation.
        return items.sortedBy { it.evidenceId }
    }

    private fun WalletPrivacyTransactionObservation.relation(
        kind: WalletPrivacyEvidenceKind,
        first: String,
        second: String,
        hashBytes: (ByteArray) -> ByteArray,
    ): WalletPrivacyEvidence {
        // Sorting the pair makes the evidence id the same whichever argument came first. Identical
        // addresses cannot form a relation.
        val ordered = listOf(first, second).sorted()
        if (ordered[0] == ordered[1]) fail(WalletPrivacyEngineFailure.InvalidRequest)
        return WalletPrivacyEvidence(
            walletRootId = walletRootId,
            evidenceId = evidenceId(
                walletRootId = walletRootId,
                transactionId = transactionId,
                kind = kind,
                addressA = ordered[0],
                addressB = ordered[1],
                hashBytes = hashBytes,
            ),
            transactionId = transactionId,
            kind = kind,
            linkageLevel = kind.linkageLevel,
            addressA = ordered[0],
            addressB = ordered[1],
            observedAtMillis = observedAtMillis,
        )
    }

    /**
     * The tag line separates these hashes from observation and cluster hashes built the same way.
     * Addresses must already be in ascending order for ids to match.
     */
    private fun evidenceId(
        walletRootId: String,
        transactionId: String,
        kind: WalletPrivacyEvidenceKind,
        addressA: String,
        addressB: String,
        hashBytes: (ByteArray) -> ByteArray,
    ): String = digestHex(
        listOf(
            "alnemex-wallet-privacy-evidence-v1",
            walletRootId,
            transactionId,
            kind.persistedValue,
            addressA,
            addressB,
        ),
        hashBytes,
    )

    /**
     * The count written before each list, together with the section markers, ensures that moving
     * an address between lists changes the fingerprint.
     */
    private fun WalletPrivacyTransactionObservation.toFingerprint(): List<String> = buildList {
        add("alnemex-wallet-privacy-observation-v1")
        add(walletRootId)
        add(transactionId)
        add("inputs")
        add(inputAddresses.size.toString())
        addAll(inputAddresses)
        add("change")
        add(knownChangeAddresses.size.toString())
        addAll(knownChangeAddresses)
        add("internal")
        add(internalTransferAddresses.size.toString())
        addAll(internalTransferAddresses)
    }

    /**
     * Connected components of the evidence graph become clusters. Only components with two or more
     * addresses are kept, and members are sorted.
     */
    private fun materializeClusters(
        walletRootId: String,
        registry: Map<String, WalletAddressEntity>,
        evidence: List<WalletPrivacyEvidence>,
        hashBytes: (ByteArray) -> ByteArray,
    ): List<WalletPrivacyCluster> {
        val disjointSet = DisjointSet()
        evidence.forEach { disjointSet.union(it.addressA, it.addressB) }
        val members = disjointSet.elements
            .sorted()
            .groupBy { disjointSet.find(it) }
            .values
            .filter { it.size >= 2 }
            .map { addresses -> addresses.sorted() }

        return members.map { addresses ->
            val addressSet = addresses.toSet()
            // The evidence for a cluster is every item whose two addresses both fall inside it.
            val clusterEvidence = evidence.filter {
                it.addressA in addressSet && it.addressB in addressSet
            }
            val clusterAddresses = addresses.mapNotNull(registry::get)
            // Every member needs a registry entry and at least one piece of evidence, otherwise
            // InvalidRegistry.
            if (clusterAddresses.size != addresses.size || clusterEvidence.isEmpty()) {
                fail(WalletPrivacyEngineFailure.InvalidRegistry)
            }
            // A single compartment or evidence kind is reported as is, and several become "mixed".
            val compartments = clusterAddresses.map(WalletAddressEntity::compartment).toSet()
            val kinds = clusterEvidence.map { it.kind }.toSet()
            // PubliclyLinked only if public-level edges alone reach every member. One member
            // joined only by weaker evidence downgrades the cluster to PossiblyLinked.
            val allPublic = addresses.allMembersPubliclyConnected(clusterEvidence)
            WalletPrivacyCluster(
                walletRootId = walletRootId,
                clusterId = digestHex(
                    listOf(
                        "alnemex-wallet-privacy-cluster-v1",
                        walletRootId,
                        addresses.size.toString(),
                    ) + addresses,
                    hashBytes,
                ),
                compartment = compartments.singleOrNull() ?: "mixed",
                exposureLevel = if (allPublic) {
                    WalletPrivacyLinkageLevel.PubliclyLinked
                } else {
                    WalletPrivacyLinkageLevel.PossiblyLinked
                },
                reason = kinds.singleOrNull()?.persistedValue ?: "mixed",
                members = addresses,
                createdAtMillis = clusterEvidence.minOf { it.observedAtMillis },
                updatedAtMillis = clusterEvidence.maxOf { it.observedAtMillis },
            )
        }.sortedBy { it.clusterId }
    }

    // Breadth-first search over publicly linked relations only.
    private fun List<String>.allMembersPubliclyConnected(
        evidence: List<WalletPrivacyEvidence>,
    ): Boolean {
        // An empty list is never considered connected.
        val first = firstOrNull() ?: return false
        val adjacency = HashMap<String, MutableList<String>>()
        evidence.filter {
            it.linkageLevel == WalletPrivacyLinkageLevel.PubliclyLinked
        }.forEach { item ->
            adjacency.getOrPut(item.addressA, ::mutableListOf) += item.addressB
            adjacency.getOrPut(item.addressB, ::mutableListOf) += item.addressA
        }
        val visited = hashSetOf(first)
        val queue = ArrayDeque<String>().apply { add(first) }
        while (queue.isNotEmpty()) {
            adjacency[queue.removeFirst()].orEmpty().forEach { next ->
                if (visited.add(next)) queue += next
            }
        }
        // True only when the search from the first member reached every member.
        return all(visited::contains)
    }

    private fun digestHex(
        lines: List<String>,
        hashBytes: (ByteArray) -> ByteArray,
    ): String {
        // Any throwable from the hash function, including an injected one, becomes HashingFailure.
        val digest = try {
            hashBytes(lines.joinToString(separator = "\n").toByteArray(Charsets.UTF_8))
        } catch (e: Throwable) {
            fail(WalletPrivacyEngineFailure.HashingFailure)
        }
        // Only a 32-byte digest is accepted, so every id is 64 hex characters and passes
        // isLowerHex(32).
        if (digest.size != 32) fail(WalletPrivacyEngineFailure.HashingFailure)
        // Masking with 0xFF turns negative bytes into 00..ff. For example, byte -1 prints as "ff".
        return digest.joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }
    }

    /**
     * Accepts only 64 lowercase hex characters and parses them two at a time into 32 bytes.
     */
    private fun String.decodeCanonicalHex(): ByteArray {
        if (!isLowerHex(32)) fail(WalletPrivacyEngineFailure.InvalidRegistry)
        return ByteArray(32) { index ->
            substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    /**
     * byteCount is in bytes, so 32 means 64 characters. Uppercase digits fail.
     */
    private fun String.isLowerHex(byteCount: Int): Boolean = length == byteCount * 2 &&
        all { it in '0'..'9' || it in 'a'..'f' }

    /**
     * Compares every field except observedAtMillis by zeroing it on both copies.
     */
    private fun WalletPrivacyEvidence.sameEvidenceIdentity(
        other: WalletPrivacyEvidence,
    ): Boolean = copy(observedAtMillis = 0) == other.copy(observedAtMillis = 0)

    /**
     * Union-find keyed by address strings, with path compression in find.
     */
    private class DisjointSet {
        private val parent = HashMap<String, String>()
        // Holds every address ever passed to find or union.
        val elements: Set<String> get() = parent.keys

        fun find(value: String): String {
            // An unseen value is added as its own root, so find also registers elements.
            val current = parent.getOrPut(value) { value }
            if (current == value) return value
            // Repoints value straight at the root so that later lookups are shorter.
            return find(current).also { parent[value] = it }
        }

        // The lexicographically smaller root always wins, keeping results deterministic.
        fun union(first: String, second: String) {
            val firstRoot = find(first)
            val secondRoot = find(second)
            if (firstRoot == secondRoot) return
            if (firstRoot < secondRoot) parent[secondRoot] = firstRoot
            else parent[firstRoot] = secondRoot
        }
    }
}
