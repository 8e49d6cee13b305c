/*
 * Keeps, in one place, the table names, index names and schema version shared by the DAO queries,
 * the database declaration and the migration, so these cannot drift apart.
 */
package com.alnemex.android.wallet.programmablebackup

object ProgrammableBackupWatchQueueDatabaseContract {
    /**
     * The 1-to-2 migration uses this value as its end version, so raising it needs another
     * migration added to the builder.
     */
    const val DatabaseVersion: Int = 2
    const val QueueTable: String = "wallet_programmable_backup_watch_queue"
    const val MetadataTable: String = "wallet_programmable_backup_watch_queue_metadata"
    const val ProjectionHeadTable: String = "wallet_programmable_backup_watch_projection_head"
    const val ProjectionReceiptTable: String = "wallet_programmable_backup_watch_projection_receipt"
    const val DueIndex: String = "idx_wallet_programmable_backup_watch_queue_due"
    const val ClaimExpiryIndex: String =
        "idx_wallet_programmable_backup_watch_queue_claim_expiry"
    const val PlanIdentityIndex: String =
        "uidx_wallet_programmable_backup_watch_queue_plan_identity"
    const val PlanIndex: String = "idx_wallet_programmable_backup_watch_queue_plan"
    const val ServiceIndex: String = "idx_wallet_programmable_backup_watch_queue_service"
    const val WalletIndex: String = "idx_wallet_programmable_backup_watch_queue_wallet"
    const val ProjectionReceiptTimelineIndex: String =
        "idx_wallet_programmable_backup_watch_projection_receipt_timeline"
}

/**
 * Top-level copy of QueueTable for code that wants a plain constant rather than the object member.
 */
const val PROGRAMMABLE_BACKUP_WATCH_QUEUE_TABLE: String = ProgrammableBackupWatchQueueDatabaseContract.QueueTable
