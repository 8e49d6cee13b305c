/*
 * Checks that one stored inactivity lifecycle state may follow another under an event, that a
 * reorg result matches a checkpoint, and that beneficiaries, identifiers, hashes and amounts are
 * well formed. Each check fails through require, which throws IllegalArgumentException.
 * validateInactivityTransition validates all three records first. It then pins identity and
 * revision/hash chaining, and lets contract fields change only for TRANSITION_OBSERVED events.
 * Arithmetic goes through checkedAdd and checkedSubtract, so overflow fails the same way.
 */
package com.alnemex.android.wallet.inactivity

import kotlin.text.Regex

/**
 * Only lowercase hex of exactly 64 characters passes, so uppercase digests are rejected.
 */
private val HashRegex: Regex = Regex("^[0-9a-f]{64}$")
/**
 * Compared against the lowercased identifier, so matching ignores case.
 */
private val ForbiddenValuePrefixes: Set<String> = setOf("xprv", "xpub", "tprv", "tpub")

fun validateInactivityTransition(
    previous: InactivityStoredState,
    resulting: InactivityStoredState,
    event: InactivityLifecycleEvent
) {
    previous.validate()
    resulting.validate()
    event.validate()
    // Policy and beneficiaries are fixed for every event type, REORG included.
    require(previous.state.hasSameImmutablePolicy(resulting.state))
    require(previous.beneficiaries == resulting.beneficiaries)
    require(event.walletRootId == previous.state.walletRootId)
    require(event.vaultId == previous.state.vaultId)
    require(resulting.state.walletRootId == previous.state.walletRootId)
    require(resulting.state.vaultId == previous.state.vaultId)
    // The event must start from the stored revision and hash and end at the new ones, so a
    // replayed or skipped event fails here.
    require(event.expectedRevision == previous.state.revision)
    require(event.previousStateHash == previous.stateHash)
    require(event.resultingRevision == resulting.state.revision)
    require(event.resultingStateHash == resulting.stateHash)
    require(resulting.state.lastEventId == event.eventId)
    require(resulting.state.lastEventHash == event.eventHash)
    // REORG events stop after the identity and chaining checks, so their contract fields are not
    // compared with the previous state.
    if (event.type == InactivityLifecycleEventType.REORG) return
    val contractPolicyMatches = resulting.state.contractOutpoint == previous.state.contractOutpoint &&
        resulting.state.contractBlockHash == previous.state.contractBlockHash &&
        resulting.state.contractBlockDaaScore == previous.state.contractBlockDaaScore &&
        resulting.state.contractValue == previous.state.contractValue &&
        resulting.state.contractScriptHash == previous.state.contractScriptHash &&
        resulting.state.heartbeatCounter == previous.state.heartbeatCounter &&
        resulting.state.readyDaaScore == previous.state.readyDaaScore
    // Every non-transition event must leave the contract, heartbeat and readiness fields exactly
    // as they were.
    if (event.type != InactivityLifecycleEventType.TRANSITION_OBSERVED) {
        require(contractPolicyMatches)
        return
    }
    require(resulting.state.previousStateHash == previous.stateHash)
    require(resulting.state.lastTransitionTransactionId == event.transactionId)
    require(resulting.state.lastTransitionBlockHash == event.blockHash)
    require(resulting.state.lastTransitionOperation == event.operation)
    require(resulting.state.lastTransitionDaaScore == event.observedDaaScore)
    // A null operation here throws IllegalStateException rather than IllegalArgumentException.
    checkNotNull(event.operation) { "validated transition operation is missing" }.let { operation ->
        when (operation) {
            InactivityLifecycleOperation.REFRESH -> {
                // A refresh must place the new contract at output 0 of the observed transaction,
                // in the observed block, at or before the observed DAA score.
                require(resulting.state.contractOutpoint.transactionId == event.transactionId)
                require(resulting.state.contractOutpoint.index == 0L)
                require(resulting.state.contractBlockHash == event.blockHash)
                require(
                    resulting.state.contractBlockDaaScore <=
                        requireNotNull(event.observedDaaScore)
                )
                require(
                    resulting.state.contractScriptHash != previous.state.contractScriptHash
                )
                // For example, value 1_000_000 with miner fee 2_000 must become 998_000. A fee
                // larger than the value fails inside checkedSubtract.
                require(
                    resulting.state.contractValue ==
                        checkedSubtract(
                            previous.state.contractValue,
                            previous.state.minerFee
                        )
                )
                // The heartbeat advances by exactly one per refresh.
                require(
                    resulting.state.heartbeatCounter ==
                        checkedAdd(previous.state.heartbeatCounter, 1L)
                )
            }

            // These operations observe a spend but must not alter the recorded contract fields.
            InactivityLifecycleOperation.CANCEL,
            InactivityLifecycleOperation.RECOVERY,
            InactivityLifecycleOperation.EXTERNAL_SPEND -> require(contractPolicyMatches)
        }
    }
}

/**
 * Compares status, contract, transition and terminal fields with the checkpoint. Revision, hashes
 * and event links are not compared here.
 */
fun validateReorgRestoration(resulting: InactivityStoredState, checkpoint: InactivityStoredState) {
    require(resulting.state.status == checkpoint.state.status)
    require(resulting.state.contractOutpoint == checkpoint.state.contractOutpoint)
    require(resulting.state.contractBlockHash == checkpoint.state.contractBlockHash)
    require(resulting.state.contractBlockDaaScore == checkpoint.state.contractBlockDaaScore)
    require(resulting.state.contractValue == checkpoint.state.contractValue)
    require(resulting.state.contractScriptHash == checkpoint.state.contractScriptHash)
    require(resulting.state.heartbeatCounter == checkpoint.state.heartbeatCounter)
    require(resulting.state.readyDaaScore == checkpoint.state.readyDaaScore)
    require(resulting.state.lastObservedDaaScore == checkpoint.state.lastObservedDaaScore)
    require(resulting.state.lastTransitionTransactionId == checkpoint.state.lastTransitionTransactionId)
    require(resulting.state.lastTransitionBlockHash == checkpoint.state.lastTransitionBlockHash)
    require(resulting.state.lastTransitionOperation == checkpoint.state.lastTransitionOperation)
    require(resulting.state.lastTransitionDaaScore == checkpoint.state.lastTransitionDaaScore)
    require(resulting.state.terminalTransactionId == checkpoint.state.terminalTransactionId)
    require(resulting.state.terminalBlockHash == checkpoint.state.terminalBlockHash)
    require(resulting.state.terminalExecutorBounty == checkpoint.state.terminalExecutorBounty)
}

/**
 * Requires exactly four beneficiaries in slot order 0, 1, 2, 3 with distinct keys and basis points
 * summing to 10_000, such as 2_500 each.
 */
fun validateBeneficiaries(values: List<InactivityBeneficiary>) {
    require(values.size == 4)
    values.forEach { it.validate() }
    require(values.map(InactivityBeneficiary::slot) == (0 until 4).toList())
    require(values.map(InactivityBeneficiary::publicKeyHex).toSet().size == values.size)
    require(values.fold(0L) { sum, beneficiary -> sum + beneficiary.bps } == 10_000L)
}

fun requireInactivityIdentifier(value: String) {
    // Length is measured in UTF-8 bytes, which equals characters once the ASCII check passes.
    require(value.toByteArray().size in 1..128)
    require(value.all(Char::isAsciiIdentifierCharacter))
    val normalized = value.lowercase()
    // "XPUB1" is rejected just like "xpub1".
    require(ForbiddenValuePrefixes.none(normalized::startsWith))
}

fun requireInactivityHash(value: String) {
    require(HashRegex.matches(value))
}

fun requireOptionalInactivityHash(value: String?) {
    // Null passes, and a present value must be a full hash.
    value?.let(::requireInactivityHash)
}

fun requireNonNegative(value: Long) {
    require(value >= 0L)
}

fun requireOptionalNonNegative(value: Long?) {
    value?.let(::requireNonNegative)
}

/**
 * Example: bps 2_500 gives (600_000_000 + 2_499) / 2_500 = 240_000, so the smallest share sets the
 * result.
 */
private fun minimumDistributableValue(beneficiaries: List<InactivityBeneficiary>): Long {
    // Largest ceil(600_000_000 / bps) across all beneficiaries.
    return beneficiaries
        .maxOf { beneficiary -> (600_000_000L + beneficiary.bps - 1L) / beneficiary.bps }
}

/**
 * The smallest contract value is the miner fee plus the maximum executor bounty plus the
 * distributable floor, with each addition overflow-checked.
 */
internal fun InactivityLifecycleState.minimumContractValue(beneficiaries: List<InactivityBeneficiary>): Long {
    return checkedAdd(
        checkedAdd(minerFee, maxExecutorBounty),
        minimumDistributableValue(beneficiaries)
    )
}

/**
 * Overflow is rewrapped with an overflow message. A negative sum fails in requireNonNegative with
 * no message.
 */
fun checkedAdd(left: Long, right: Long): Long {
    return try {
        val result = Math.addExact(left, right)
        requireNonNegative(result)
        result
    } catch (cause: ArithmeticException) {
        throw IllegalArgumentException("non-negative integer overflow", cause)
    }
}

/**
 * A negative difference, such as 5 - 7, fails in requireNonNegative. Only true Long overflow gets
 * the underflow message.
 */
fun checkedSubtract(left: Long, right: Long): Long {
    return try {
        val result = Math.subtractExact(left, right)
        requireNonNegative(result)
        result
    } catch (cause: ArithmeticException) {
        throw IllegalArgumentException("non-negative integer underflow", cause)
    }
}

/**
 * Reports persisted data that cannot be decoded, as a corruption exception rather than
 * IllegalArgumentException.
 */
fun invalidInactivityRecord(reason: String): Nothing {
    throw InactivityLifecycleCorruptionException("Invalid inactivity lifecycle record: $reason")
}

/**
 * Allows ASCII letters, digits, dot, hyphen, underscore and colon.
 */
private fun Char.isAsciiIdentifierCharacter(): Boolean {
    return this in '0'..'9' || this in 'A'..'Z' || this in 'a'..'z' || this in ".-_:"
}
