/*
 * Holds the fixed template values, numeric bounds, database name and version, and the table and
 * index names for lifecycle metadata. It also adds receiver-style extensions that pass each value
 * to the same-named function taking it as an argument.
 */
package com.alnemex.android.wallet.inactivity

/** Template and database bounds for lifecycle metadata. */
object InactivityLifecycleContract {
    const val MaximumIdentifierBytes = 128
    const val MinimumBeneficiaryOutput = 60_000L
    const val MaximumContractValue = 1_000_000_000L
    /**
     * Equals 2^32 − 1, the largest unsigned 32-bit value, kept as a Long so it stays positive.
     */
    const val UInt32Maximum = 4_294_967_295L
    /**
     * A basis-point amount divided by this gives a fraction, for example 2_500 / 10_000 = 25%.
     */
    const val BasisPointDenominator = 10_000L
    const val TemplateId = "inactivity_vault_v1"
    const val BeneficiaryCount = 4

    const val DatabaseName = "alnemex-wallet-inactivity-lifecycle-v1.db"
    const val DatabaseVersion = 1
    /**
     * Per-query and per-vault row caps; checkpoints allow 32, a quarter of the other three.
     */
    const val MaximumQueryRows = 128
    const val MaximumIntentsPerVault = 128
    const val MaximumEventsPerVault = 128
    const val MaximumCheckpointsPerVault = 32

    /**
     * These names are used verbatim as SQL identifiers, so renaming one points the code at a
     * different table or index.
     */
    const val StatesTable = "wallet_inactivity_lifecycle_states"
    const val IntentsTable = "wallet_inactivity_lifecycle_intents"
    const val BeneficiariesTable = "wallet_inactivity_lifecycle_beneficiaries"
    const val EventsTable = "wallet_inactivity_lifecycle_events"
    const val CheckpointsTable = "wallet_inactivity_lifecycle_checkpoints"
    const val CheckpointBeneficiariesTable =
        "wallet_inactivity_lifecycle_checkpoint_beneficiaries"
    const val StatesOutpointIndex = "uidx_wallet_inactivity_lifecycle_states_outpoint"
    const val StatesCovenantIndex = "uidx_wallet_inactivity_lifecycle_states_covenant"
    const val StatesDueIndex = "idx_wallet_inactivity_lifecycle_states_due"
    const val IntentsIdIndex = "uidx_wallet_inactivity_lifecycle_intents_id"
    const val IntentsGenerationStatusIndex =
        "idx_wallet_inactivity_lifecycle_intents_generation_status"
    const val IntentsOutpointIndex = "idx_wallet_inactivity_lifecycle_intents_outpoint"
    const val IntentsCandidateTransactionIndex =
        "idx_wallet_inactivity_lifecycle_intents_candidate_transaction"
    const val BeneficiariesPublicKeyIndex =
        "idx_wallet_inactivity_lifecycle_beneficiaries_public_key"
    const val EventsIdIndex = "uidx_wallet_inactivity_lifecycle_events_id"
    const val EventsHashIndex = "uidx_wallet_inactivity_lifecycle_events_hash"
    const val EventsTimelineIndex = "idx_wallet_inactivity_lifecycle_events_timeline"
    const val CheckpointsHashIndex = "uidx_wallet_inactivity_lifecycle_checkpoints_hash"
    const val CheckpointsTimelineIndex =
        "idx_wallet_inactivity_lifecycle_checkpoints_timeline"
}

/**
 * Each extension below only passes its receiver to the overload with an explicit parameter, so
 * calling on a value and passing it as an argument behave the same.
 */
internal fun String.requireInactivityIdentifier() = requireInactivityIdentifier(this)

internal fun String.requireInactivityHash() = requireInactivityHash(this)

internal fun String?.requireOptionalInactivityHash() = requireOptionalInactivityHash(this)

internal fun Long.requireNonNegative() = requireNonNegative(this)

internal fun Long?.requireOptionalNonNegative() = requireOptionalNonNegative(this)

internal fun List<InactivityBeneficiary>.validateBeneficiaries() = validateBeneficiaries(this)

/**
 * The receiver becomes the first operand: a.checkedAdd(b) calls checkedAdd(a, b).
 */
internal fun Long.checkedAdd(other: Long) = checkedAdd(this, other)
