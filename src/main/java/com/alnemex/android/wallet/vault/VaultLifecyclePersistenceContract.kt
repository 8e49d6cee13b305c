/*
 * Names and limits shared by the vault lifecycle storage: the database file and version, the table
 * and index names, and caps on row counts, identifier and JSON sizes, and contract values.
 */
package com.alnemex.android.wallet.vault

internal object VaultLifecyclePersistenceContract {
    const val DatabaseName = "alnemex-wallet-vault-lifecycle-v1.db"
    const val DatabaseVersion = 2
    const val StatesTable = "wallet_vault_lifecycle_states"
    const val CheckpointsTable = "wallet_vault_lifecycle_checkpoints"
    const val EventsTable = "wallet_vault_lifecycle_events"
    const val IntentsTable = "wallet_vault_lifecycle_intents"
    const val StatesOutpointIndex = "uidx_wallet_vault_lifecycle_states_outpoint"
    const val StatesCovenantIndex = "uidx_wallet_vault_lifecycle_states_covenant"
    const val StatesDueIndex = "idx_wallet_vault_lifecycle_states_due"
    const val StatesDueTemplateIndex = "idx_wallet_vault_lifecycle_states_due_template"
    const val StatesDueAllowlistEligibleIndex =
        "idx_wallet_vault_lifecycle_states_due_allowlist_eligible"
    const val CheckpointsHashIndex = "uidx_wallet_vault_lifecycle_checkpoints_hash"
    const val CheckpointsTimelineIndex = "idx_wallet_vault_lifecycle_checkpoints_timeline"
    const val EventsHashIndex = "uidx_wallet_vault_lifecycle_events_hash"
    const val EventsTimelineIndex = "idx_wallet_vault_lifecycle_events_timeline"
    const val IntentsTransactionIndex = "uidx_wallet_vault_lifecycle_intents_transaction"
    const val IntentsActiveOutpointIndex =
        "uidx_wallet_vault_lifecycle_intents_active_outpoint"
    const val IntentsMatchIndex = "idx_wallet_vault_lifecycle_intents_match"
    const val MaximumIntentsPerVault = 128
    /**
     * Evaluates to 129, one more than the per-vault cap, so a query limited to it can return a row
     * beyond the cap.
     */
    const val MaximumIntentLookupRows = MaximumIntentsPerVault + 1
    const val MaximumIdentifierBytes = 128
    /**
     * 32 * 1024 = 32,768 bytes; requireJson compares the UTF-8 byte count against this.
     */
    const val MaximumJsonBytes = 32 * 1024
    const val MinimumContractValue = 250_001L
    const val MaximumContractValue = 1_000_000_000L
    /**
     * Savings uses the general minimum of 250,001, while the allowlist minimum below is higher at
     * 600,001.
     */
    const val SavingsMinimumContractValue = MinimumContractValue
    const val AllowlistMinimumContractValue = 600_001L
    const val MaximumEventsPerVault = 128
    const val MaximumCheckpointsPerVault = 32
    const val MaximumQueryRows = 128
    /**
     * This is 2^32 − 1, and VaultLifecycleOutpoint.validate uses it as the inclusive upper bound
     * for an output index.
     */
    const val UInt32Maximum = 4_294_967_295L
}
