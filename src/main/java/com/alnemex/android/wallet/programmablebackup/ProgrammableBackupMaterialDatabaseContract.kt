/*
 * Shared names for the material database: its file name and version, the two table names, and the
 * index names for artifact and contract lookups.
 */
package com.alnemex.android.wallet.programmablebackup

internal object ProgrammableBackupMaterialDatabaseContract {
    const val DatabaseName: String = "alnemex-wallet-programmable-backup-material-v1.db"
    const val DatabaseVersion: Int = 1
    const val ArtifactsTable: String =
        "wallet_programmable_backup_artifacts"
    const val ContractsTable: String =
        "wallet_programmable_backup_contracts"
    const val ArtifactsByIdIndex: String =
        "idx_wallet_programmable_backup_artifacts_id"
    const val ContractsByIdIndex: String =
        "idx_wallet_programmable_backup_contracts_id"
    const val ContractsByArtifactIndex: String =
        "idx_wallet_programmable_backup_contracts_artifact"
    const val ContractsByStatusIndex: String =
        "idx_wallet_programmable_backup_contracts_status"
    const val ContractsByOutpointIndex: String =
        "idx_wallet_programmable_backup_contracts_outpoint"
    const val ContractsByRevisionIndex: String =
        "idx_wallet_programmable_backup_contracts_revision"
}
