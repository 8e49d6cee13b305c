/*
 * Merges two validated advanced wallet backups for the same wallet root and network into one,
 * section by section, and can also fold several identity-continuity sections into one. Each
 * section is combined by keyed unions: mergeImmutable demands that entries sharing a key are
 * equal, while mergeMonotonic hands each key collision to a rule that picks the entry further
 * along (higher revision or sequence, smaller remainder, later timestamp) after checking that both
 * describe the same thing. Any failed require aborts the whole merge with
 * IllegalArgumentException. Output lists come back sorted by their keys.
 */
package com.alnemex.android.wallet

import com.alnemex.android.wallet.identity.WalletIdentityChatBindingEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactEntity
import com.alnemex.android.wallet.identity.WalletIdentityContactStatus
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryCheckpointStatus
import com.alnemex.android.wallet.identity.WalletIdentityDeliveryEntity
import com.alnemex.android.wallet.identity.WalletIdentityHistoryEntity
import com.alnemex.android.wallet.ledger.PaymentAcquisitionLotEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerEventEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerIntentEntity
import com.alnemex.android.wallet.ledger.PaymentLedgerTransactionBindingEntity
import com.alnemex.android.wallet.ledger.PaymentLotAllocationPlanEntity
import com.alnemex.android.wallet.ledger.PaymentValuationEntity
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupArtifactMaterial
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupContractMaterial
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialBatch
import com.alnemex.android.wallet.programmablebackup.ProgrammableBackupMaterialNativeJson

internal object WalletV2AdvancedBackupMerge {
    /**
     * Both inputs are validated first, and their wallet root id and network must match even in
     * FreshExact mode, which then returns the validated incoming backup unchanged. In every other
     * mode each section is merged with local on the left, knsRecovery is taken from incoming as
     * is, and the assembled backup goes through the same validation as the inputs before it is
     * returned.
     */
    fun merge(
        local: WalletV2AdvancedBackup,
        incoming: WalletV2AdvancedBackup,
        mode: WalletV2AdvancedBackupMergeMode,
    ): WalletV2AdvancedBackup {
        val left = WalletV2AdvancedBackupCodec.validated(local)
        val right = WalletV2AdvancedBackupCodec.validated(incoming)
        require(left.walletRootId == right.walletRootId)
        require(left.network == right.network)
        if (mode == WalletV2AdvancedBackupMergeMode.FreshExact) return right
        return WalletV2AdvancedBackupCodec.validated(
            WalletV2AdvancedBackup(
                1,
                left.walletRootId,
                left.network,
                paymentLedger = mergeLedger(left.paymentLedger, right.paymentLedger),
                paymentValuation = mergeValuation(left.paymentValuation, right.paymentValuation),
                identityContinuity = mergeIdentity(left.identityContinuity, right.identityContinuity),
                programmableProtection = mergeProgrammable(
                    left.programmableProtection,
                    right.programmableProtection,
                ),
                knsRecovery = right.knsRecovery,
            ),
        )
    }

    /**
     * Folds one or more identity-continuity sections, possibly from different wallet roots, into
     * one; an empty collection is rejected. Each candidate is first wrapped in an empty backup for
     * its own root and network and validated there, so the same codec checks apply as in merge.
     */
    fun mergeIdentityContinuityCandidates(
        candidates: Collection<WalletV2IdentityContinuityBackup>,
    ) : WalletV2IdentityContinuityBackup {
        require(candidates.isNotEmpty())
        val rootless = candidates.map { candidate ->
            WalletV2AdvancedBackupCodec.empty(candidate.walletRootId, candidate.network)
                .copy(identityContinuity = candidate)
                .let { WalletV2AdvancedBackupCodec.validated(it).identityContinuity }
        }
        // All candidates must share one network, while their root ids may differ.
        require(rootless.map { it.network }.distinct().size == 1)
        // The smallest root id becomes the target and every candidate is relabeled to it, so
        // mergeIdentity, which copies its left root id into the result, produces that id. Sorting
        // by root id fixes which candidate sits on the left of each pairwise merge, e.g. roots b,
        // a, c are merged as ((a + b) + c).
        val targetRootId = rootless.minOf { it.walletRootId }
        return rootless
            .sortedBy { it.walletRootId }
            .map { it.copy(walletRootId = targetRootId) }
            .reduce { left, right -> mergeIdentity(left, right) }
    }

    /**
     * Intents and revision rows must agree wherever keys repeat, events advance by revision
     * number, and transaction bindings follow whichever side's event won.
     */
    private fun mergeLedger(
        left: WalletV2PaymentLedgerBackup,
        right: WalletV2PaymentLedgerBackup,
    ): WalletV2PaymentLedgerBackup {
        val intents = mergeImmutable(
            left.intents,
            right.intents,
            key = PaymentLedgerIntentEntity::intentSha256,
        )
        // Events are indexed by eventId on each side; an eventId repeated within one list keeps
        // only its last entry.
        val leftEvents = left.events.associateBy { it.eventId }
        val rightEvents = right.events.associateBy { it.eventId }
        // Holds every eventId whose merged event came from the right, either because only the
        // right had it or because its revision was higher; the binding merge below reads this set,
        // so events must be merged first.
        val acceptedRightEvents = mutableSetOf<String>()
        // Walking the sorted union of ids orders the result by eventId. Example: left at revision
        // 2 and right at revision 3 gives the right event, provided all fields except revision and
        // timestamp match and the timestamp did not go backwards; equal revisions must be
        // identical.
        val events = (leftEvents.keys + rightEvents.keys).sorted().map { eventId ->
            val current = leftEvents[eventId]
            val incoming = rightEvents[eventId]
            when {
                current == null -> requireNotNull(incoming).also { acceptedRightEvents += eventId }
                incoming == null -> current
                incoming.revision > current.revision -> {
                    require(sameLedgerEventIdentity(current, incoming))
                    require(incoming.updatedAtMillis >= current.updatedAtMillis)
                    incoming.also { acceptedRightEvents += eventId }
                }
                // A lower incoming revision keeps the local event, but the incoming one must still
                // be the same event and not be stamped later than it.
                incoming.revision < current.revision -> current.also {
                    require(sameLedgerEventIdentity(it, incoming))
                    require(incoming.updatedAtMillis <= it.updatedAtMillis)
                }
                else -> current.also { require(it == incoming) }
            }
        }
        // Revision rows are keyed by eventId and revision joined with a colon and must be
        // identical wherever both sides hold the same key.
        val revisions = mergeImmutable(left.revisions, right.revisions) {
            "${it.eventId}:${it.revision}"
        }
        // Bindings are keyed by eventId and txId joined with a colon.
        val leftBindings = left.transactionBindings.associateBy { "${it.eventId}:${it.txId}" }
        val rightBindings = right.transactionBindings.associateBy { "${it.eventId}:${it.txId}" }
        val bindings = (leftBindings.keys + rightBindings.keys).sorted().map { key ->
            val current = leftBindings[key]
            val incoming = rightBindings[key]
            when {
                current == null -> requireNotNull(incoming)
                incoming == null -> current
                current == incoming -> current
                else -> {
                    // Differing bindings must still agree on the fields sameLedgerBindingIdentity
                    // compares; the winner is the side whose event won above. Example: event E at
                    // revision 2 locally and 3 incoming puts E in acceptedRightEvents, so E's
                    // incoming binding replaces the local one; if E stayed local, the local
                    // binding is kept.
                    require(sameLedgerBindingIdentity(current, incoming))
                    if (current.eventId in acceptedRightEvents) incoming else current
                }
            }
        }
        // The rebuilt section takes root id and network from the left side.
        return WalletV2PaymentLedgerBackup(
            1,
            left.walletRootId,
            left.network,
            intents = intents,
            events = events,
            transactionBindings = bindings,
            revisions = revisions,
        )
    }

    /**
     * Valuation headers advance by latestRevision, acquisition lots by shrinking remainingSompi,
     * and revision rows, allocation plans and allocations must match wherever keys repeat.
     */
    private fun mergeValuation(
        left: WalletV2PaymentValuationBackup,
        right: WalletV2PaymentValuationBackup,
    ): WalletV2PaymentValuationBackup {
        // Colliding valuations must share root id, eventId, quote currency and creation time; only
        // then does the higher latestRevision win, and equal revisions must be fully equal.
        val valuations = mergeMonotonic(
            left.valuations,
            right.valuations,
            key = PaymentValuationEntity::valuationId,
        ) { current, incoming ->
            require(current.walletRootId == incoming.walletRootId)
            require(current.eventId == incoming.eventId)
            require(current.quoteCurrency == incoming.quoteCurrency)
            require(current.createdAtMillis == incoming.createdAtMillis)
            when {
                incoming.latestRevision > current.latestRevision -> incoming
                incoming.latestRevision < current.latestRevision -> current
                else -> current.also { require(it == incoming) }
            }
        }
        val revisions = mergeImmutable(left.revisions, right.revisions) {
            "${it.valuationId}:${it.revision}"
        }
        // A lot's basis, every field but remainingSompi, must match on both sides, and the smaller
        // remainder wins, so a lot's remainder can only go down through a merge. Example: 500
        // locally and 300 incoming keeps the incoming lot; equal remainders require identical
        // lots.
        val lots = mergeMonotonic(
            left.acquisitionLots,
            right.acquisitionLots,
            key = PaymentAcquisitionLotEntity::lotId,
        ) { current, incoming ->
            require(sameLotBasis(current, incoming))
            when {
                incoming.remainingSompi < current.remainingSompi -> incoming
                incoming.remainingSompi > current.remainingSompi -> current
                else -> current.also { require(it == incoming) }
            }
        }
        val plans = mergeImmutable(
            left.allocationPlans,
            right.allocationPlans,
            key = PaymentLotAllocationPlanEntity::planId,
        )
        // Allocations are keyed by planId and position joined with a colon.
        val allocations = mergeImmutable(left.allocations, right.allocations) {
            "${it.planId}:${it.position}"
        }
        return WalletV2PaymentValuationBackup(
            1,
            left.walletRootId,
            left.network,
            valuations = valuations,
            revisions = revisions,
            acquisitionLots = lots,
            allocationPlans = plans,
            allocations = allocations,
        )
    }

    /**
     * History entries and chat bindings must match wherever keys repeat, contacts advance by
     * sequence and then by update time under lineage and transition checks, and delivery
     * checkpoints advance by update time under the delivery state rules.
     */
    private fun mergeIdentity(
        left: WalletV2IdentityContinuityBackup,
        right: WalletV2IdentityContinuityBackup,
    ): WalletV2IdentityContinuityBackup {
        val historyKey = WalletIdentityHistoryEntity::identityAddress
        // History is grouped per contact from each side's own list before merging, so the contact
        // checks below compare one side's history against the other's rather than against the
        // merged list.
        val leftHistoryByContact = left.history.groupBy { it.stableContactId }
        val rightHistoryByContact = right.history.groupBy { it.stableContactId }
        // History is keyed only by identityAddress, so the same address must carry an identical
        // entry on both sides even when the entries name different contacts.
        val history = mergeImmutable(left.history, right.history, historyKey)
        // Colliding contacts must share network and creation time. A higher sequence wins if its
        // history and identity pairs contain the other's; at equal sequence the later update wins
        // if it is an allowed transition; equal sequence and time require identical contacts. In
        // every branch the winner's updatedAtMillis is not earlier than the loser's.
        val contacts = mergeMonotonic(
            left.contacts,
            right.contacts,
            key = WalletIdentityContactEntity::stableContactId,
        ) { current, incoming ->
            require(current.network == incoming.network)
            require(current.createdAtMillis == incoming.createdAtMillis)
            when {
                incoming.sequence > current.sequence -> {
                    require(incoming.updatedAtMillis >= current.updatedAtMillis)
                    requireIdentityLineagePrefix(
                        older = current,
                        olderHistory = leftHistoryByContact[current.stableContactId].orEmpty(),
                        newer = incoming,
                        newerHistory = rightHistoryByContact[incoming.stableContactId].orEmpty(),
                    )
                    incoming
                }
                incoming.sequence < current.sequence -> {
                    require(incoming.updatedAtMillis <= current.updatedAtMillis)
                    requireIdentityLineagePrefix(
                        older = incoming,
                        olderHistory = rightHistoryByContact[incoming.stableContactId].orEmpty(),
                        newer = current,
                        newerHistory = leftHistoryByContact[current.stableContactId].orEmpty(),
                    )
                    current
                }
                // At equal sequence the later updatedAtMillis decides, and
                // requireIdentityContactTransition checks that the change is a permitted one.
                incoming.updatedAtMillis > current.updatedAtMillis -> {
                    requireIdentityContactTransition(
                        older = current,
                        olderHistory = leftHistoryByContact[current.stableContactId].orEmpty(),
                        newer = incoming,
                        newerHistory = rightHistoryByContact[incoming.stableContactId].orEmpty(),
                    )
                    incoming
                }
                incoming.updatedAtMillis < current.updatedAtMillis -> {
                    requireIdentityContactTransition(
                        older = incoming,
                        olderHistory = rightHistoryByContact[incoming.stableContactId].orEmpty(),
                        newer = current,
                        newerHistory = leftHistoryByContact[current.stableContactId].orEmpty(),
                    )
                    current
                }
                else -> current.also { require(it == incoming) }
            }
        }
        // Chat bindings are keyed by stableContactId, so each contact carries at most one binding
        // in the result.
        val chats = mergeImmutable(
            left.chatBindings,
            right.chatBindings,
            key = WalletIdentityChatBindingEntity::stableContactId,
        )
        // Colliding deliveries must match on everything except state, attempt count, next attempt
        // time, acknowledgement time and update time; the later updatedAtMillis wins only if
        // requireDeliveryTransition accepts the step from the earlier record, and equal times
        // require identical records.
        val deliveries = mergeMonotonic(
            left.deliveryCheckpoints,
            right.deliveryCheckpoints,
            key = WalletIdentityDeliveryEntity::deliveryPacketId,
        ) { current, incoming ->
            require(sameDeliveryIdentity(current, incoming))
            when {
                incoming.updatedAtMillis > current.updatedAtMillis -> {
                    requireDeliveryTransition(current, incoming)
                    incoming
                }
                incoming.updatedAtMillis < current.updatedAtMillis -> {
                    requireDeliveryTransition(incoming, current)
                    current
                }
                else -> current.also { require(it == incoming) }
            }
        }
        return WalletV2IdentityContinuityBackup(
            1,
            left.walletRootId,
            left.network,
            contacts = contacts,
            history = history,
            chatBindings = chats,
            deliveryCheckpoints = deliveries,
        )
    }

    /**
     * When both sides hold one bundle each with different backup ids, the bundles are decoded,
     * their artifacts and contracts merged, and the merged material re-encoded under the backup id
     * and export time of the later export.
     */
    private fun mergeProgrammable(
        left: WalletV2ProgrammableProtectionBackup,
        right: WalletV2ProgrammableProtectionBackup,
    ): WalletV2ProgrammableProtectionBackup {
        // singleOrNull yields null both for no bundle and for more than one; the result then keeps
        // the single bundle of whichever side has exactly one, or none. Example: left with two
        // bundles and right with one gives right's bundle alone.
        val leftBundle = left.bundles.singleOrNull()
        val rightBundle = right.bundles.singleOrNull()
        if (leftBundle == null || rightBundle == null) {
            return WalletV2ProgrammableProtectionBackup(
                1,
                left.walletRootId,
                left.network,
                listOfNotNull(leftBundle ?: rightBundle),
            )
        }
        if (leftBundle.backupId == rightBundle.backupId) {
            // A shared backup id must carry an identical bundle.
            require(leftBundle == rightBundle)
            return left.copy(bundles = listOf(leftBundle))
        }
        // Bundles with different backup ids are merged on their decoded material rather than on
        // their JSON text.
        val leftMaterial = ProgrammableBackupMaterialNativeJson.decode(
            leftBundle.canonicalBundleJson.encodeToByteArray(),
        )
        val rightMaterial = ProgrammableBackupMaterialNativeJson.decode(
            rightBundle.canonicalBundleJson.encodeToByteArray(),
        )
        require(leftMaterial.snapshot.walletRootId == rightMaterial.snapshot.walletRootId)
        require(leftMaterial.snapshot.network == rightMaterial.snapshot.network)
        val mergedMaterial = ProgrammableBackupMaterialBatch(
            walletRootId = leftMaterial.snapshot.walletRootId,
            network = leftMaterial.snapshot.network,
            artifacts = mergeProgrammableArtifacts(
                leftMaterial.snapshot.artifacts,
                rightMaterial.snapshot.artifacts,
            ),
            contracts = mergeProgrammableContracts(
                leftMaterial.snapshot.contracts,
                rightMaterial.snapshot.contracts,
            ),
        )
        // Backup id and export time come from the later export; equal export times with different
        // backup ids cannot be ordered and abort the merge.
        val metadataWinner = when {
            rightBundle.exportedAtMillis > leftBundle.exportedAtMillis -> rightBundle
            rightBundle.exportedAtMillis < leftBundle.exportedAtMillis -> leftBundle
            else -> throw IllegalArgumentException("Ambiguous programmable backup order")
        }
        // The encoder returns bytes, which are stored back as a string in canonicalBundleJson.
        val bundle = ProgrammableBackupMaterialNativeJson.encode(
            snapshot = mergedMaterial,
            backupId = metadataWinner.backupId,
            exportedAtMillis = metadataWinner.exportedAtMillis,
        )
        return WalletV2ProgrammableProtectionBackup(
            1,
            left.walletRootId,
            left.network,
            bundles = listOf(
                WalletV2ProgrammableProtectionBundleBackup(
                    backupId = metadataWinner.backupId,
                    exportedAtMillis = metadataWinner.exportedAtMillis,
                    canonicalBundleJson = bundle.decodeToString(),
                ),
            ),
        )
    }

    /**
     * Artifacts are unioned by artifactId; an id present on both sides must be content-equal, so
     * the incoming copy replacing the local one changes no content. Output is sorted by
     * artifactId.
     */
    private fun mergeProgrammableArtifacts(
        left: List<ProgrammableBackupArtifactMaterial>,
        right: List<ProgrammableBackupArtifactMaterial>,
    ): List<ProgrammableBackupArtifactMaterial> {
        val values = left.associateBy { it.artifactId }.toMutableMap()
        for (incoming in right) {
            val current = values[incoming.artifactId]
            require(current == null || current.contentEquals(incoming))
            values[incoming.artifactId] = incoming
        }
        return values.values.sortedBy { it.artifactId }
    }

    /**
     * Contracts are unioned by contractId. A shared id with the same revision must be
     * content-equal; otherwise both must keep the same stable identity and the higher revision
     * wins only if it was also updated strictly later. Example: local revision 2 at 1000 and
     * incoming revision 3 at 1500 keeps incoming; incoming revision 3 at 900 aborts the merge.
     */
    private fun mergeProgrammableContracts(
        left: List<ProgrammableBackupContractMaterial>,
        right: List<ProgrammableBackupContractMaterial>,
    ): List<ProgrammableBackupContractMaterial> {
        val values = left.associateBy { it.contractId }.toMutableMap()
        for (incoming in right) {
            val current = values[incoming.contractId]
            if (current == null) {
                values[incoming.contractId] = incoming
                continue
            }
            if (incoming.revision == current.revision) {
                require(current.contentEquals(incoming))
                continue
            }
            require(current.hasSameStableIdentity(incoming))
            val winner = if (incoming.revision > current.revision) incoming else current
            val loser = if (winner === incoming) current else incoming
            require(winner.updatedAtMillis > loser.updatedAtMillis)
            values[incoming.contractId] = winner
        }
        return values.values.sortedBy { it.contractId }
    }

    /**
     * Two events are the same event when all fields except revision and updatedAtMillis match.
     */
    private fun sameLedgerEventIdentity(
        left: PaymentLedgerEventEntity,
        right: PaymentLedgerEventEntity,
    ): Boolean =
        left.copy(
            revision = 0,
            updatedAtMillis = 0,
        ) == right.copy(
            revision = 0,
            updatedAtMillis = 0,
        )

    // Compares every constructor field except the fourth, sixth and eighth.
    private fun sameLedgerBindingIdentity(
        left: PaymentLedgerTransactionBindingEntity,
        right: PaymentLedgerTransactionBindingEntity,
    ): Boolean =
        left.component1() == right.component1() &&
            left.component2() == right.component2() &&
            left.component3() == right.component3() &&
            left.component5() == right.component5() &&
            left.component7() == right.component7()

    /**
     * Lots have the same basis when every field except remainingSompi matches; remainingSompi is
     * overwritten with the same value on both copies so data-class equality ignores it.
     */
    private fun sameLotBasis(
        left: PaymentAcquisitionLotEntity,
        right: PaymentAcquisitionLotEntity,
    ): Boolean =
        left.copy(
            remainingSompi = 0,
        ) == right.copy(
            remainingSompi = 0,
        )

    /**
     * Delivery records describe the same delivery when all fields except state, attemptCount,
     * nextAttemptAtMillis, acknowledgedAtMillis and updatedAtMillis match; those are overwritten
     * with the same constants on both copies before comparing.
     */
    private fun sameDeliveryIdentity(
        left: WalletIdentityDeliveryEntity,
        right: WalletIdentityDeliveryEntity,
    ): Boolean =
        left.copy(
            state = "",
            attemptCount = 0,
            nextAttemptAtMillis = 0,
            acknowledgedAtMillis = null,
            updatedAtMillis = 0,
        ) == right.copy(
            state = "",
            attemptCount = 0,
            nextAttemptAtMillis = 0,
            acknowledgedAtMillis = null,
            updatedAtMillis = 0,
        )

    /**
     * Checks an equal-sequence change from older to newer. Both must keep contact id, network,
     * sequence, creation time and last rotation id, older history entries must reappear unchanged
     * in newer history, and newer must be strictly later. With unchanged status nothing but
     * updatedAtMillis may differ; a status change is allowed only out of Grace, into Current,
     * RolledBack or Revoked.
     */
    private fun requireIdentityContactTransition(
        older: WalletIdentityContactEntity,
        olderHistory: List<WalletIdentityHistoryEntity>,
        newer: WalletIdentityContactEntity,
        newerHistory: List<WalletIdentityHistoryEntity>,
    ) {
        require(newer.updatedAtMillis > older.updatedAtMillis)
        require(newer.stableContactId == older.stableContactId)
        require(newer.network == older.network)
        require(newer.sequence == older.sequence)
        require(newer.createdAtMillis == older.createdAtMillis)
        require(newer.lastRotationId == older.lastRotationId)
        requireHistoryPrefix(olderHistory, newerHistory)
        if (newer.status == older.status) {
            require(
                newer.copy(updatedAtMillis = 0) ==
                    older.copy(updatedAtMillis = 0),
            )
            return
        }
        // A status change must close an active rotation: older holds the previous identity,
        // rotation id and grace deadline, newer clears all four, and the active rotation must be
        // the last one.
        val expectedStatus = WalletIdentityContactStatus.Grace.wireValue
        require(older.status == expectedStatus)
        require(
            newer.status == WalletIdentityContactStatus.Current.wireValue ||
                newer.status == WalletIdentityContactStatus.RolledBack.wireValue ||
                newer.status == WalletIdentityContactStatus.Revoked.wireValue,
        )
        require(older.previousIdentityAddress != null)
        require(older.previousIdentityPublicKeyHex != null)
        require(older.activeRotationId != null)
        require(older.graceUntilMillis != null)
        require(newer.previousIdentityAddress == null)
        require(newer.previousIdentityPublicKeyHex == null)
        require(newer.activeRotationId == null)
        require(newer.graceUntilMillis == null)
        require(older.activeRotationId == older.lastRotationId)
        // Current keeps the current identity and expects a retired history entry for the previous
        // one, one sequence below and floored at zero; e.g. sequence 5 gives 4 and sequence 0
        // stays 0.
        val expected = if (newer.status == WalletIdentityContactStatus.Current.wireValue) {
            require(newer.currentIdentityAddress == older.currentIdentityAddress)
            require(newer.currentIdentityPublicKeyHex == older.currentIdentityPublicKeyHex)
            WalletIdentityHistoryEntity(
                stableContactId = older.stableContactId,
                identityAddress = requireNotNull(older.previousIdentityAddress),
                identityPublicKeyHex = requireNotNull(older.previousIdentityPublicKeyHex),
                sequence = maxOf(0L, older.sequence - 1L),
                rotationId = requireNotNull(older.lastRotationId),
                disposition = "retired",
                recordedAtMillis = newer.updatedAtMillis,
            )
        } else {
            // RolledBack or Revoked reverts to the previous identity and expects a revoked entry
            // for the abandoned current identity at the same sequence.
            require(newer.currentIdentityAddress == older.previousIdentityAddress)
            require(newer.currentIdentityPublicKeyHex == older.previousIdentityPublicKeyHex)
            WalletIdentityHistoryEntity(
                stableContactId = older.stableContactId,
                identityAddress = older.currentIdentityAddress,
                identityPublicKeyHex = older.currentIdentityPublicKeyHex,
                sequence = older.sequence,
                rotationId = requireNotNull(older.lastRotationId),
                disposition = "revoked",
                recordedAtMillis = newer.updatedAtMillis,
            )
        }
        // The expected entry, stamped with newer's update time, must equal one entry of newer's
        // history exactly.
        require(expected in newerHistory)
    }

    /**
     * Checks a sequence increase from older to newer: same contact id, network and creation time,
     * no earlier update time, older history entries kept unchanged in newer history, and every
     * address and key pair older knew, whether current, previous or historical, still known to
     * newer.
     */
    private fun requireIdentityLineagePrefix(
        older: WalletIdentityContactEntity,
        olderHistory: List<WalletIdentityHistoryEntity>,
        newer: WalletIdentityContactEntity,
        newerHistory: List<WalletIdentityHistoryEntity>,
    ) {
        require(newer.stableContactId == older.stableContactId)
        require(newer.network == older.network)
        require(newer.createdAtMillis == older.createdAtMillis)
        require(newer.sequence > older.sequence)
        require(newer.updatedAtMillis >= older.updatedAtMillis)
        requireHistoryPrefix(olderHistory, newerHistory)
        val olderPairs = identityPairs(older, olderHistory)
        val newerPairs = identityPairs(newer, newerHistory)
        require(newerPairs.containsAll(olderPairs))
    }

    /**
     * Every older entry must appear in newer under the same identityAddress and be equal to it;
     * position and order are not compared, and newer may hold extra entries. If newer repeats an
     * address, only its last entry is compared.
     */
    private fun requireHistoryPrefix(
        older: List<WalletIdentityHistoryEntity>,
        newer: List<WalletIdentityHistoryEntity>,
    ) {
        val byAddress = newer.associateBy { it.identityAddress }
        older.forEach { require(byAddress[it.identityAddress] == it) }
    }

    /**
     * Collects address and public key pairs from the current identity, from the previous identity
     * when both its parts are set, and from every history entry.
     */
    private fun identityPairs(
        contact: WalletIdentityContactEntity,
        history: List<WalletIdentityHistoryEntity>,
    ): Set<Pair<String, String>> =
        buildSet {
            add(contact.currentIdentityAddress to contact.currentIdentityPublicKeyHex)
            if (contact.previousIdentityAddress != null && contact.previousIdentityPublicKeyHex != null) {
                add(contact.previousIdentityAddress to contact.previousIdentityPublicKeyHex)
            }
            history.forEach { add(it.identityAddress to it.identityPublicKeyHex) }
        }

    /**
     * Checks a delivery step from older to newer: strictly later update, no fewer attempts, and a
     * state that only moves forward. Prepared may go to Prepared, Transported, Acknowledged or
     * Expired, Transported may not go back to Prepared, and Acknowledged and Expired must stay as
     * they are.
     */
    private fun requireDeliveryTransition(
        older: WalletIdentityDeliveryEntity,
        newer: WalletIdentityDeliveryEntity,
    ) {
        require(newer.updatedAtMillis > older.updatedAtMillis)
        require(newer.attemptCount >= older.attemptCount)
        val oldState = deliveryState(older.state)
        val newState = deliveryState(newer.state)
        when (oldState) {
            WalletIdentityDeliveryCheckpointStatus.Prepared -> require(
                newState == WalletIdentityDeliveryCheckpointStatus.Prepared ||
                    newState == WalletIdentityDeliveryCheckpointStatus.Transported ||
                    newState == WalletIdentityDeliveryCheckpointStatus.Acknowledged ||
                    newState == WalletIdentityDeliveryCheckpointStatus.Expired,
            )
            WalletIdentityDeliveryCheckpointStatus.Transported -> require(
                newState == WalletIdentityDeliveryCheckpointStatus.Transported ||
                    newState == WalletIdentityDeliveryCheckpointStatus.Acknowledged ||
                    newState == WalletIdentityDeliveryCheckpointStatus.Expired,
            )
            WalletIdentityDeliveryCheckpointStatus.Acknowledged,
            WalletIdentityDeliveryCheckpointStatus.Expired -> require(newState == oldState)
        }
        // Within Acknowledged or Expired the attempt count and acknowledgement time are frozen as
        // well.
        if (
            oldState == newState &&
            oldState in setOf(
                WalletIdentityDeliveryCheckpointStatus.Acknowledged,
                WalletIdentityDeliveryCheckpointStatus.Expired,
            )
        ) {
            require(older.attemptCount == newer.attemptCount)
            require(older.acknowledgedAtMillis == newer.acknowledgedAtMillis)
        }
    }

    /**
     * Maps a wire value to its status; an unknown value aborts the merge.
     */
    private fun deliveryState(value: String): WalletIdentityDeliveryCheckpointStatus =
        WalletIdentityDeliveryCheckpointStatus.entries.firstOrNull {
            it.wireValue == value
        } ?: throw IllegalArgumentException("Invalid delivery state")

    /**
     * Union in which a key present on both sides must map to equal values; the left value is kept.
     */
    private fun <T, K : Comparable<K>> mergeImmutable(
        left: List<T>,
        right: List<T>,
        key: (T) -> K,
    ): List<T> = mergeMonotonic(left, right, key) { current, incoming ->
        require(current == incoming)
        current
    }

    /**
     * Builds a key-sorted union: left entries go in first, a repeated key within left replacing
     * the earlier entry without any check, then each right entry is either added or passed with
     * the stored entry to collision, whose result is stored. A key repeated within right therefore
     * also goes through collision, against the earlier right entry.
     */
    private fun <T, K : Comparable<K>> mergeMonotonic(
        left: List<T>,
        right: List<T>,
        key: (T) -> K,
        collision: (T, T) -> T,
    ): List<T> = buildMap<K, T> {
        left.forEach { put(key(it), it) }
        right.forEach { incoming ->
            val identifier = key(incoming)
            val current = get(identifier)
            put(identifier, current?.let { collision(it, incoming) } ?: incoming)
        }
    }.entries.sortedBy { it.key }.map { it.value }
}
