/*
 * Declares durable storage for backup journals, which are looked up by an optional owner, and for
 * completion markers, with calls to save, complete, and remove owner or unbound state.
 */
package com.alnemex.android.growth

/**
 * Durable owner-scoped recovery state.
 */
interface GrowthIdentityBackupStatePersistence {
    fun loadJournal(owner: GrowthIdentityBackupOwner?): GrowthIdentityBackupJournal?

    fun loadCompletions(): List<GrowthIdentityBackupCompletionMarker>

    fun saveJournal(journal: GrowthIdentityBackupJournal)

    fun saveCompletion(marker: GrowthIdentityBackupCompletionMarker)

    fun complete(marker: GrowthIdentityBackupCompletionMarker)

    fun removeOwner(owner: GrowthIdentityBackupOwner)

    fun removeUnboundJournal()
}
