/*
 * Checks one snapshot of an inactivity vault's lifecycle against its fixed policy and its status
 * rules, and decides which operation intents that snapshot may accept. Each check uses require, so
 * the first broken rule throws IllegalArgumentException and nothing is returned on success.
 * validate holds the rules shared by all snapshots. validateInitial runs validate first and then
 * adds the rules for a new vault. hasSameImmutablePolicy compares two snapshots by the fields they
 * must share, and acceptsIntent reads only the status.
 */
package com.alnemex.android.wallet.inactivity

data class InactivityLifecycleState(
    val schemaVersion: Int,
    val vaultId: String,
    val walletRootId: String,
    val templateId: String,
    val network: String,
    val artifactProfile: String,
    val status: InactivityLifecycleStatus,
    val contractOutpoint: InactivityContractOutpoint,
    val contractBlockHash: String,
    val contractBlockDaaScore: Long,
    val covenantId: String,
    val contractValue: Long,
    val contractScriptHash: String,
    val ownerPublicKeyHex: String,
    val inactivityDelayDaa: Long,
    val heartbeatCounter: Long,
    val minerFee: Long,
    val maxExecutorBounty: Long,
    val readyDaaScore: Long,
    val lastObservedDaaScore: Long?,
    val revision: Long,
    val nextCheckAtMillis: Long,
    val previousStateHash: String?,
    val lastTransitionTransactionId: String?,
    val lastTransitionBlockHash: String?,
    val lastTransitionOperation: InactivityLifecycleOperation?,
    val lastTransitionDaaScore: Long?,
    val terminalTransactionId: String?,
    val terminalBlockHash: String?,
    val terminalExecutorBounty: Long?,
    val lastEventId: String?,
    val lastEventHash: String?,
    val updatedAtMillis: Long,
) {
    fun validate(beneficiaries: List<InactivityBeneficiary>) {
        require(schemaVersion == 1)
        vaultId.requireInactivityIdentifier()
        walletRootId.requireInactivityIdentifier()
        require(templateId == "inactivity_vault_v1")
        // Only these two network and artifact profile pairings pass; for example, network "devnet"
        // with profile "testnet-10" is rejected.
        require(
            (network == "devnet" && artifactProfile == "local-devnet") ||
                (network == "testnet-10" && artifactProfile == "testnet-10")
        )
        contractOutpoint.validate()
        contractBlockHash.requireInactivityHash()
        contractBlockDaaScore.requireNonNegative()
        covenantId.requireInactivityHash()
        contractScriptHash.requireInactivityHash()
        ownerPublicKeyHex.requireInactivityHash()
        // The upper bound is exclusive, so the largest accepted delay is 4294967295 and zero is
        // rejected.
        require(inactivityDelayDaa in 1L until 4294967296L)
        heartbeatCounter.requireNonNegative()
        minerFee.requireNonNegative()
        maxExecutorBounty.requireNonNegative()
        // Beneficiaries are checked before the value range because the lower bound of that range
        // is computed from the same list.
        beneficiaries.validateBeneficiaries()
        require(
            contractValue in minimumContractValue(beneficiaries)..1_000_000_000L
        )
        readyDaaScore.requireNonNegative()
        // The ready score is derived rather than chosen: a contract in a block at DAA score 1000
        // with a delay of 500 must have readyDaaScore 1500.
        require(readyDaaScore == contractBlockDaaScore.checkedAdd(inactivityDelayDaa))
        lastObservedDaaScore.requireOptionalNonNegative()
        lastObservedDaaScore?.let { observed ->
            require(observed >= contractBlockDaaScore)
        }
        require(revision > 0L)
        nextCheckAtMillis.requireNonNegative()
        previousStateHash.requireOptionalInactivityHash()
        lastTransitionTransactionId.requireOptionalInactivityHash()
        lastTransitionBlockHash.requireOptionalInactivityHash()
        lastTransitionDaaScore.requireOptionalNonNegative()
        terminalTransactionId.requireOptionalInactivityHash()
        terminalBlockHash.requireOptionalInactivityHash()
        terminalExecutorBounty.requireOptionalNonNegative()
        lastEventId.requireOptionalInactivityHash()
        lastEventHash.requireOptionalInactivityHash()
        updatedAtMillis.requireNonNegative()
        // Transition fields are either all set or all absent.
        val transitionFields = listOf(
            previousStateHash,
            lastTransitionTransactionId,
            lastTransitionBlockHash,
            lastTransitionOperation,
            lastTransitionDaaScore,
        )
        // any equals all only when no field is set or every field is set, so a partly filled
        // transition record fails here.
        require(transitionFields.any { it != null } == transitionFields.all { it != null })
        if (transitionFields.all { it != null }) {
            // Once a transition is recorded, an observed score must also exist, and it must not be
            // below the transition's score, or requireNotNull throws.
            require(requireNotNull(lastObservedDaaScore) >= requireNotNull(lastTransitionDaaScore))
        }
        require((lastEventId == null) == (lastEventHash == null))
        require((terminalTransactionId == null) == (terminalBlockHash == null))
        when (status) {
            InactivityLifecycleStatus.ARMED -> {
                // With readyDaaScore 1500, an ARMED vault may have observed at most 1499, and a
                // RECOVERY_READY vault must have observed at least 1500.
                require(lastObservedDaaScore == null || lastObservedDaaScore < readyDaaScore)
                require(
                    lastTransitionOperation == null ||
                        lastTransitionOperation == InactivityLifecycleOperation.REFRESH
                )
            }
            InactivityLifecycleStatus.RECOVERY_READY -> {
                require(lastObservedDaaScore != null && lastObservedDaaScore >= readyDaaScore)
                require(
                    lastTransitionOperation == null ||
                        lastTransitionOperation == InactivityLifecycleOperation.REFRESH
                )
            }
            InactivityLifecycleStatus.CANCELLED ->
                require(lastTransitionOperation == InactivityLifecycleOperation.CANCEL)
            InactivityLifecycleStatus.RECOVERED ->
                require(lastTransitionOperation == InactivityLifecycleOperation.RECOVERY)
            InactivityLifecycleStatus.SPENT_EXTERNALLY ->
                require(lastTransitionOperation == InactivityLifecycleOperation.EXTERNAL_SPEND)
        }
        // isTerminal decides which branch runs, so the set of terminal statuses comes from
        // InactivityLifecycleStatus.
        if (status.isTerminal) {
            require(terminalTransactionId != null && terminalBlockHash != null)
            require(nextCheckAtMillis == 0L)
            // The terminal ids are non-null here, so the transition fields must all be set. The
            // matching operation required by the status branch above then identifies the spending
            // transaction.
            require(terminalTransactionId == lastTransitionTransactionId)
            require(terminalBlockHash == lastTransitionBlockHash)
            if (status == InactivityLifecycleStatus.RECOVERED) {
                // Only a recovery records a bounty. With maxExecutorBounty 100, a bounty of 100
                // passes and 101 fails.
                require(terminalExecutorBounty != null && terminalExecutorBounty <= maxExecutorBounty)
            } else {
                require(terminalExecutorBounty == null)
            }
        } else {
            require(terminalTransactionId == null && terminalBlockHash == null)
            require(terminalExecutorBounty == null)
            // A live vault cannot be scheduled for a check earlier than its last update. Terminal
            // ones use 0 to mean no further check.
            require(nextCheckAtMillis >= updatedAtMillis)
        }
    }

    fun validateInitial(beneficiaries: List<InactivityBeneficiary>) {
        // The shared rules run first. A new vault must pass both those and the stricter rules
        // below.
        validate(beneficiaries)
        require(status == InactivityLifecycleStatus.ARMED)
        // A new vault starts at revision 1, with no observation, transition, terminal or event
        // record.
        require(revision == 1L)
        require(heartbeatCounter == 0L)
        require(lastObservedDaaScore == null)
        require(previousStateHash == null)
        require(lastTransitionTransactionId == null)
        require(lastTransitionBlockHash == null)
        require(lastTransitionOperation == null)
        require(lastTransitionDaaScore == null)
        require(terminalTransactionId == null)
        require(terminalBlockHash == null)
        require(terminalExecutorBounty == null)
        require(lastEventId == null && lastEventHash == null)
    }

    fun hasSameImmutablePolicy(other: InactivityLifecycleState): Boolean {
        // Exactly eleven fields are compared. The outpoint, contract value, script hash, ready
        // score, counters, status and beneficiaries are not compared, so those may differ between
        // snapshots that share a policy.
        return schemaVersion == other.schemaVersion &&
            vaultId == other.vaultId &&
            walletRootId == other.walletRootId &&
            templateId == other.templateId &&
            network == other.network &&
            artifactProfile == other.artifactProfile &&
            covenantId == other.covenantId &&
            ownerPublicKeyHex == other.ownerPublicKeyHex &&
            inactivityDelayDaa == other.inactivityDelayDaa &&
            minerFee == other.minerFee &&
            maxExecutorBounty == other.maxExecutorBounty
    }

    fun acceptsIntent(operation: InactivityLifecycleOperation): Boolean {
        // A terminal snapshot refuses every operation before the operation is even looked at.
        if (status.isTerminal) return false
        return when (operation) {
            InactivityLifecycleOperation.REFRESH,
            InactivityLifecycleOperation.CANCEL -> true
            InactivityLifecycleOperation.RECOVERY ->
                status == InactivityLifecycleStatus.RECOVERY_READY
            // An external spend is never accepted as an intent; it only appears as the operation
            // of a recorded transition.
            InactivityLifecycleOperation.EXTERNAL_SPEND -> false
        }
    }
}
