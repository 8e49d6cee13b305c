/*
 * Defines the storage contract for per-root privacy data and the checks that guard it in both
 * directions: snapshots are validated before writing and database rows after reading, and both
 * paths end in one validate routine that throws WalletPrivacyStorageException on any violation.
 * Entity mappers convert records to rows. Evidence and cluster IDs are SHA-256 digests of their
 * defining fields, so validation can recompute them. Stored clusters must equal the connected
 * components of the relation graph, with reason, exposure and timestamps derived from each
 * component's internal relations.
 */
package com.alnemex.android.wallet.privacy

import android.database.sqlite.SQLiteConstraintException
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaAddressType
import com.alnemex.android.wallet.KaspaNetwork
import java.security.MessageDigest

/**
 * All operations suspend, and each one except clearAll is scoped to a single wallet root ID.
 */
interface WalletPrivacyStorage {
    suspend fun readRoot(walletRootId: String): WalletPrivacyRootRead
    suspend fun replaceRoot(
        snapshot: WalletPrivacySnapshot,
        expectedObservationCount: Long,
        expectedRelationCount: Long,
    )
    suspend fun clearRoot(walletRootId: String)
    suspend fun clearAll()
    suspend fun hasRootRows(walletRootId: String): Boolean
}

/**
 * Compartment strings accepted on a cluster; any other value fails the whole root.
 */
private val supportedCompartments =
    setOf("legacy", "payments", "identity", "savings", "recovery", "mixed")
/**
 * Accepted cluster reasons are each evidence kind's persisted value plus "mixed", which is used
 * when a cluster's internal relations have more than one kind.
 */
private val supportedReasons = WalletPrivacyEvidenceKind.entries
    .mapTo(hashSetOf<String>(), WalletPrivacyEvidenceKind::persistedValue)
    .apply { add("mixed") }

/**
 * Validates a snapshot before it is written. A bad root ID fails with InvalidRequest and anything
 * else fails with InvalidState. Relation and cluster addresses must come from the snapshot's own
 * address list.
 */
internal fun WalletPrivacySnapshot.toValidatedRootRead(): WalletPrivacyRootRead {
    requireCanonicalRootId(walletRootId, WalletPrivacyStorageFailure.InvalidRequest)
    // Example: [b, a] sorts to [a, b] and differs from the input, so an unsorted list fails; [a,
    // a] becomes [a], which also differs, so a duplicate fails.
    val canonicalAddresses = addresses.sorted().distinct()
    if (addresses != canonicalAddresses || canonicalAddresses.any { !isCanonicalPrivacyAddress(it) }) {
        privacyStorageFailure(WalletPrivacyStorageFailure.InvalidState)
    }
    val read = WalletPrivacyRootRead(
        walletRootId,
        state.observations,
        state.evidence,
        clusters
    )
    read.validate(canonicalAddresses.toSet(), WalletPrivacyStorageFailure.InvalidState)
    return read
}

/**
 * Rebuilds a root from stored rows. Enum fields are looked up from their persisted strings, and an
 * unknown string fails with InvalidState, as does any member row whose root differs from the
 * requested one.
 */
internal fun WalletPrivacyRootEntities.toValidatedRootRead(
    walletRootId: String
): WalletPrivacyRootRead {
    val failure = WalletPrivacyStorageFailure.InvalidState
    val observationRecords = observations.map { entity ->
        WalletPrivacyObservationRecord(
            entity.walletRootId,
            entity.transactionId,
            entity.fingerprint,
            entity.observedAtMillis
        )
    }
    val evidence = relations.map { entity ->
        WalletPrivacyEvidence(
            entity.walletRootId,
            entity.evidenceId,
            entity.transactionId,
            WalletPrivacyEvidenceKind.entries.singleOrNull { it.persistedValue == entity.kind }
                ?: privacyStorageFailure(failure),
            WalletPrivacyLinkageLevel.entries.singleOrNull {
                it.persistedValue == entity.linkageLevel
            } ?: privacyStorageFailure(failure),
            entity.addressA,
            entity.addressB,
            entity.observedAtMillis
        )
    }
    // Each cluster removes its own members from this map, so whatever remains afterwards has no
    // matching cluster row.
    val membersByCluster = members.groupBy { it.clusterId }.toMutableMap()
    val clusterReads = clusters.map { cluster ->
        val exposureLevel = WalletPrivacyLinkageLevel.entries.singleOrNull {
            it.persistedValue == cluster.exposureLevel
        } ?: privacyStorageFailure(failure)
        WalletPrivacyCluster(
            walletRootId = cluster.walletRootId,
            clusterId = cluster.clusterId,
            compartment = cluster.compartment,
            exposureLevel = exposureLevel,
            reason = cluster.reason,
            members = membersByCluster.remove(cluster.clusterId).orEmpty().map { member ->
                if (member.walletRootId != walletRootId) privacyStorageFailure(failure)
                member.address
            },
            createdAtMillis = cluster.createdAtMillis,
            updatedAtMillis = cluster.updatedAtMillis
        )
    }
    // Every stored member row must belong to a stored cluster.
    if (membersByCluster.isNotEmpty()) privacyStorageFailure(failure)
    // Passing null allowed addresses makes validate check each address for canonical form instead
    // of membership in a list.
    return WalletPrivacyRootRead(
        walletRootId = walletRootId,
        observations = observationRecords,
        relations = evidence,
        clusters = clusterReads
    ).also { it.validate(null, failure) }
}

/**
 * Checks every invariant of a root and throws the given failure on the first breach. Lists must be
 * sorted by key, observations must be unique per transaction, and each relation must point to an
 * observation with the same time and carry a recomputed ID. Clusters must equal the graph
 * components.
 */
private fun WalletPrivacyRootRead.validate(
    allowedAddresses: Set<String>?,
    failure: WalletPrivacyStorageFailure
) {
    requireCanonicalRootId(walletRootId, failure)
    if (
        observations != observations.sortedBy { it.transactionId } ||
        relations != relations.sortedWith(
            compareBy(WalletPrivacyEvidence::evidenceId, WalletPrivacyEvidence::transactionId)
        ) ||
        clusters != clusters.sortedBy { it.clusterId }
    ) {
        privacyStorageFailure(failure)
    }
    // Caches the canonical-address decode for each string, since the same address recurs across
    // relations and clusters.
    val addressCache = HashMap<String, Boolean>()

    fun isCanonicalAllowedAddress(address: String): Boolean =
        if (allowedAddresses != null) address in allowedAddresses
        else addressCache.getOrPut(address) { isCanonicalPrivacyAddress(address) }

    val observationsByTransaction = LinkedHashMap<String, WalletPrivacyObservationRecord>()
    // put returns the previous entry, so a non-null result means a duplicate transaction ID.
    observations.forEach { observation ->
        if (
            observation.walletRootId != walletRootId ||
            !isLowerHex64(observation.transactionId) ||
            !isLowerHex64(observation.fingerprint) ||
            observation.observedAtMillis < 0L ||
            observationsByTransaction.put(observation.transactionId, observation) != null
        ) {
            privacyStorageFailure(failure)
        }
    }

    val evidenceById = LinkedHashMap<String, WalletPrivacyEvidence>()
    val logicalEvidence = HashSet<PrivacyLogicalRelation>()
    val evidenceTransactions = HashSet<String>()
    relations.forEach { relation ->
        val observation = observationsByTransaction[relation.transactionId]
            ?: privacyStorageFailure(failure)
        // The kind fixes linkageLevel. addressA must sort strictly before addressB, so each
        // undirected pair has one spelling and a self-pair is rejected. The relation time must
        // equal its observation's time.
        if (
            relation.walletRootId != walletRootId ||
            !isLowerHex64(relation.transactionId) ||
            !isLowerHex64(relation.evidenceId) ||
            relation.evidenceId != privacyEvidenceId(relation) ||
            relation.linkageLevel != relation.kind.linkageLevel ||
            relation.addressA >= relation.addressB ||
            !isCanonicalAllowedAddress(relation.addressA) ||
            !isCanonicalAllowedAddress(relation.addressB) ||
            relation.observedAtMillis < 0L ||
            relation.observedAtMillis != observation.observedAtMillis ||
            evidenceById.put(relation.evidenceId, relation) != null ||
            !logicalEvidence.add(
                PrivacyLogicalRelation(
                    relation.transactionId,
                    relation.kind,
                    relation.addressA,
                    relation.addressB
                )
            )
        ) {
            privacyStorageFailure(failure)
        }
        evidenceTransactions += relation.transactionId
    }
    // Every observation must be backed by at least one relation.
    if (evidenceTransactions != observationsByTransaction.keys) {
        privacyStorageFailure(failure)
    }

    // Keyed by the member list, so two clusters with identical members are caught as duplicates.
    val clustersByMembers = LinkedHashMap<List<String>, WalletPrivacyCluster>()
    val clusteredAddresses = HashSet<String>()
    // clusteredAddresses spans all clusters, so an address that appears in a second cluster fails
    // that cluster.
    clusters.forEach { cluster ->
        val validCluster = cluster.walletRootId == walletRootId &&
            isLowerHex64(cluster.clusterId) &&
            cluster.compartment in supportedCompartments &&
            cluster.exposureLevel != WalletPrivacyLinkageLevel.Separated &&
            cluster.reason in supportedReasons &&
            cluster.members.size >= 2 &&
            cluster.members == cluster.members.sorted() &&
            cluster.members.size == cluster.members.distinct().size &&
            cluster.members.all { address ->
                isCanonicalAllowedAddress(address) && clusteredAddresses.add(address)
            } &&
            cluster.clusterId ==
                privacyClusterId(walletRootId, cluster.members) &&
            cluster.createdAtMillis >= 0L &&
            cluster.updatedAtMillis >= cluster.createdAtMillis &&
            clustersByMembers.put(cluster.members, cluster) == null
        if (!validCluster) privacyStorageFailure(failure)
    }

    // Stored clusters must match the connected components of the relation graph exactly.
    val components = privacyComponents(relations)
    // Example: relations a–b and c–d give components [[a,b],[c,d]]; a single cluster [a,b,c,d], or
    // a missing [c,d] cluster, fails.
    if (clustersByMembers.keys != components.toSet()) privacyStorageFailure(failure)
    components.forEach { members ->
        val cluster = clustersByMembers[members] ?: privacyStorageFailure(failure)
        val internalRelations = relations.filter {
            it.addressA in members && it.addressB in members
        }
        // A single kind among the internal relations yields that kind's persisted value; two or
        // more kinds yield "mixed".
        val expectedReason = internalRelations.map { it.kind }
            .toSet()
            .singleOrNull()
            ?.persistedValue ?: "mixed"
        // Exposure is PubliclyLinked only when publicly linked relations alone reach every member,
        // and PossiblyLinked otherwise. Every component is built from relations, so its internal
        // relations are not empty.
        val expectedExposure = when {
            internalRelations.isEmpty() -> null
            allPubliclyConnected(members, internalRelations) ->
                WalletPrivacyLinkageLevel.PubliclyLinked
            else -> WalletPrivacyLinkageLevel.PossiblyLinked
        }
        // Cluster timestamps must equal the earliest and latest observation time among its
        // internal relations.
        if (
            expectedExposure == null ||
            cluster.reason != expectedReason ||
            cluster.exposureLevel != expectedExposure ||
            cluster.createdAtMillis != internalRelations.minOf { it.observedAtMillis } ||
            cluster.updatedAtMillis != internalRelations.maxOf { it.observedAtMillis }
        ) {
            privacyStorageFailure(failure)
        }
    }
}

internal fun WalletPrivacyObservationRecord.toEntity(): WalletPrivacyObservationEntity =
    WalletPrivacyObservationEntity(
        walletRootId,
        transactionId,
        fingerprint,
        observedAtMillis
    )

/**
 * Enums are written as their persisted strings, the reverse of the lookups in toValidatedRootRead.
 */
internal fun WalletPrivacyEvidence.toEntity(): WalletPrivacyRelationEntity =
    WalletPrivacyRelationEntity(
        walletRootId = walletRootId,
        evidenceId = evidenceId,
        transactionId = transactionId,
        kind = kind.persistedValue,
        linkageLevel = linkageLevel.persistedValue,
        addressA = addressA,
        addressB = addressB,
        observedAtMillis = observedAtMillis
    )

internal fun WalletPrivacyCluster.toEntity(): WalletPrivacyClusterEntity =
    WalletPrivacyClusterEntity(
        walletRootId = walletRootId,
        clusterId = clusterId,
        compartment = compartment,
        exposureLevel = exposureLevel.persistedValue,
        reason = reason,
        createdAtMillis = createdAtMillis,
        updatedAtMillis = updatedAtMillis
    )

/**
 * Each member becomes its own row carrying the root and cluster IDs, which toValidatedRootRead
 * regroups by cluster ID.
 */
internal fun WalletPrivacyCluster.toMemberEntities(): List<WalletPrivacyClusterMemberEntity> =
    members.map { address ->
        WalletPrivacyClusterMemberEntity(walletRootId, clusterId, address)
    }

/**
 * The digest covers a fixed label, the root, the transaction, the kind and the ordered address
 * pair, so validate can recompute the ID and compare it.
 */
private fun privacyEvidenceId(relation: WalletPrivacyEvidence): String = privacyDigest(
    listOf(
        "alnemex-wallet-privacy-evidence-v1",
        relation.walletRootId,
        relation.transactionId,
        relation.kind.persistedValue,
        relation.addressA,
        relation.addressB
    )
)

/**
 * The member count is digested before the sorted member addresses themselves.
 */
private fun privacyClusterId(walletRootId: String, members: List<String>): String =
    privacyDigest(
        listOf(
            "alnemex-wallet-privacy-cluster-v1",
            walletRootId,
            members.size.toString()
        ) + members
    )

/**
 * Lines are joined with newlines, encoded as UTF-8 and hashed with SHA-256 into 64 lowercase hex
 * characters; any failure becomes LocalStorage.
 */
private fun privacyDigest(lines: List<String>): String = runCatching {
    val bytes = lines.joinToString("\n").toByteArray(Charsets.UTF_8)
    MessageDigest.getInstance("SHA-256").digest(bytes).toLowerHex()
}.getOrElse {
    privacyStorageFailure(WalletPrivacyStorageFailure.LocalStorage)
}

private val lowerHexDigits = "0123456789abcdef".toCharArray()

private fun ByteArray.toLowerHex(): String {
    val chars = CharArray(size * 2)
    forEachIndexed { index, byte ->
        val unsigned = byte.toInt() and 0xff
        chars[index * 2] = lowerHexDigits[unsigned ushr 4]
        chars[index * 2 + 1] = lowerHexDigits[unsigned and 0x0f]
    }
    return chars.concatToString()
}

/**
 * Finds the connected components of the relation graph, starting each search at the smallest
 * unvisited address. Each component is sorted, and the list is ordered by first address and then
 * by size, so validate can compare components directly with cluster member lists.
 */
private fun privacyComponents(
    relations: List<WalletPrivacyEvidence>
): List<List<String>> {
    val graph = HashMap<String, MutableList<String>>()
    relations.forEach { relation ->
        graph.getOrPut(relation.addressA, ::mutableListOf) += relation.addressB
        graph.getOrPut(relation.addressB, ::mutableListOf) += relation.addressA
    }
    val unvisited = graph.keys.toMutableSet()
    val components = mutableListOf<List<String>>()
    while (unvisited.isNotEmpty()) {
        val stack = ArrayDeque<String>()
        val component = mutableListOf<String>()
        val start = unvisited.minOrNull() ?: break
        unvisited.remove(start)
        stack.add(start)
        while (stack.isNotEmpty()) {
            // Taking from the front visits nodes breadth-first. Visit order does not affect the
            // result, because each component is sorted before it is stored.
            val address = stack.removeFirst()
            component.add(address)
            graph[address].orEmpty().sorted().forEach { neighbor ->
                if (unvisited.remove(neighbor)) stack.add(neighbor)
            }
        }
        components.add(component.sorted())
    }
    return components.sortedWith(compareBy({ it.first() }, { it.size }))
}

/**
 * Returns true only when publicly linked relations alone connect the first member to every other
 * member; an empty member list yields false.
 */
private fun allPubliclyConnected(
    members: List<String>,
    relations: List<WalletPrivacyEvidence>
): Boolean {
    val start = members.firstOrNull() ?: return false
    val graph = HashMap<String, MutableList<String>>()
    relations.filter { it.linkageLevel == WalletPrivacyLinkageLevel.PubliclyLinked }
        .forEach { relation ->
            graph.getOrPut(relation.addressA, ::mutableListOf) += relation.addressB
            graph.getOrPut(relation.addressB, ::mutableListOf) += relation.addressA
        }
    val reached = hashSetOf(start)
    val stack = ArrayDeque<String>().apply { add(start) }
    while (stack.isNotEmpty()) {
        graph[stack.removeFirst()].orEmpty().forEach { neighbor ->
            if (reached.add(neighbor)) stack.add(neighbor)
        }
    }
    return members.all(reached::contains)
}

internal fun requireCanonicalRootId(
    walletRootId: String,
    failure: WalletPrivacyStorageFailure
) {
    if (!WalletPrivacyGraph.isCanonicalRootId(walletRootId)) {
        privacyStorageFailure(failure)
    }
}

/**
 * Rejects empty strings, strings with surrounding whitespace and strings with uppercase letters
 * before decoding, and accepts only the mainnet and testnet prefixes.
 */
private fun isCanonicalPrivacyAddress(address: String): Boolean {
    if (
        address.isEmpty() ||
        address != address.trim() ||
        address != address.lowercase()
    ) {
        return false
    }
    // Any decode exception counts as non-canonical rather than propagating.
    val decoded = runCatching { KaspaAddress.decode(address) }.getOrNull()
        ?: return false
    val network = when (decoded.hrp) {
        KaspaNetwork.Mainnet.hrp -> KaspaNetwork.Mainnet
        KaspaNetwork.Testnet.hrp -> KaspaNetwork.Testnet
        else -> return false
    }
    // Only 32-byte public key addresses that re-encode to the exact same string are accepted.
    return decoded.type == KaspaAddressType.PubKey &&
        decoded.payload.size == 32 &&
        KaspaAddress.fromPublicKey(decoded.payload, network) == address
}

/**
 * Example: a SHA-256 hex digest passes, while uppercase hex or any length other than 64 fails.
 */
private fun isLowerHex64(value: String): Boolean =
    value.length == 64 && value.all { it in '0'..'9' || it in 'a'..'f' }

/**
 * Walks the whole cause chain, so a constraint violation wrapped inside other exceptions is still
 * detected.
 */
internal fun Throwable?.hasSQLiteConstraintCause(): Boolean {
    var cursor = this
    while (cursor != null) {
        if (cursor is SQLiteConstraintException) return true
        cursor = cursor.cause
    }
    return false
}

/**
 * Returns Nothing, so it can sit after ?: or inside a condition as a branch that always throws.
 */
internal fun privacyStorageFailure(
    failure: WalletPrivacyStorageFailure
): Nothing = throw WalletPrivacyStorageException(failure)
