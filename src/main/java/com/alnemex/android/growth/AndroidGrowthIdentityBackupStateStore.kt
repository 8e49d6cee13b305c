/*
 * Keeps identity-backup setup state in private shared preferences as two encoded archives: pending
 * journals and completion markers, each keyed by binding hash and revision. Every write rebuilds a
 * whole archive, commits it synchronously and throws if the commit is refused. Reads fall back to
 * older single-value keys, and each write removes those keys, so from then on the archive is the
 * only source.
 */
package com.alnemex.android.growth

import android.content.Context

class AndroidGrowthIdentityBackupStateStore(context: Context) : GrowthIdentityBackupStatePersistence {
    private val preferences = context.applicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE,
    )

    // Prefers the journal bound to the owner and falls back to the unbound one.
    override fun loadJournal(owner: GrowthIdentityBackupOwner?): GrowthIdentityBackupJournal? {
        val journals = loadJournals()
        // singleOrNull yields null both when no unbound journal exists and when more than one
        // does.
        val unbound = journals.singleOrNull { it.ownerBindingHash == null }
        if (owner == null) return unbound
        return journals.singleOrNull { it.ownerBindingHash != null && it.matches(owner) } ?: unbound
    }

    override fun loadCompletions(): List<GrowthIdentityBackupCompletionMarker> {
        // The archive is used whenever its key exists. The single legacy marker is read only when
        // that key is absent.
        preferences.getString(completionArchiveKey, null)?.let {
            return GrowthIdentityBackupStateCodec.decodeCompletions(it)
        }
        val legacy = preferences.getString(completionKey, null)
            ?.let(GrowthIdentityBackupStateCodec::decodeCompletion)
            ?.let { listOf(it) }
        return legacy.orEmpty()
    }

    @Synchronized
    override fun saveJournal(journal: GrowthIdentityBackupJournal) {
        // Keeps every journal except the one the new journal replaces. An unbound journal replaces
        // the previous unbound one, and a bound journal replaces the entry with the same hash and
        // revision. For example, saving hash A at revision 2 keeps hash A at revision 1 and also
        // keeps the unbound journal.
        val archive = loadJournals().filter { existing ->
            if (journal.ownerBindingHash == null) existing.ownerBindingHash != null
            else {
                existing.ownerBindingHash == null || (
                    existing.ownerBindingHash != journal.ownerBindingHash ||
                        existing.ownerRevision != journal.ownerRevision
                    )
            }
        } + journal
        // Validation runs before the edit, so an over-full or duplicate archive throws and nothing
        // is written.
        requireJournalArchive(archive)
        val committed = preferences.edit()
            .putString(journalArchiveKey, GrowthIdentityBackupStateCodec.encodeJournals(archive))
            .remove(journalKey)
            .commit()
        // commit() returns false when the write fails, and check turns that into an
        // IllegalStateException.
        check(committed)
    }

    @Synchronized
    override fun complete(marker: GrowthIdentityBackupCompletionMarker) {
        val archive = completionsWith(marker)
        // Drops the finished owner's journal in the same commit as its marker. A journal whose
        // revision is null is kept even when its hash matches.
        val journals = loadJournals().filterNot {
            it.ownerBindingHash == marker.ownerBindingHash &&
                it.ownerRevision != null &&
                it.ownerRevision == marker.ownerRevision
        }
        val committed = preferences.edit()
            .putString(completionArchiveKey, GrowthIdentityBackupStateCodec.encodeCompletions(archive))
            .putString(journalArchiveKey, GrowthIdentityBackupStateCodec.encodeJournals(journals))
            .remove(completionKey)
            .remove(journalKey)
            .commit()
        check(committed)
    }

    @Synchronized
    override fun saveCompletion(marker: GrowthIdentityBackupCompletionMarker) {
        val archive = completionsWith(marker)
        val committed = preferences.edit()
            .putString(completionArchiveKey, GrowthIdentityBackupStateCodec.encodeCompletions(archive))
            .remove(completionKey)
            .commit()
        check(committed)
    }

    @Synchronized
    override fun removeOwner(owner: GrowthIdentityBackupOwner) {
        val completions = loadCompletions().filterNot { it.matches(owner) }
        // The unbound journal survives because only journals that have a binding hash are tested
        // against the owner.
        val journals = loadJournals().filterNot {
            it.ownerBindingHash != null && it.matches(owner)
        }
        val committed = preferences.edit()
            .putString(completionArchiveKey, GrowthIdentityBackupStateCodec.encodeCompletions(completions))
            .putString(journalArchiveKey, GrowthIdentityBackupStateCodec.encodeJournals(journals))
            .remove(completionKey)
            .remove(journalKey)
            .commit()
        check(committed)
    }

    @Synchronized
    override fun removeUnboundJournal() {
        val journals = loadJournals().filter { it.ownerBindingHash != null }
        val committed = preferences.edit()
            .putString(journalArchiveKey, GrowthIdentityBackupStateCodec.encodeJournals(journals))
            .remove(journalKey)
            .commit()
        check(committed)
    }

    private fun completionsWith(
        marker: GrowthIdentityBackupCompletionMarker,
    ): List<GrowthIdentityBackupCompletionMarker> {
        // Replaces any marker with the same hash and revision, then sorts by hash and revision, so
        // the encoded order does not depend on insertion order.
        val archive = loadCompletions().filterNot { existing ->
            existing.ownerBindingHash == marker.ownerBindingHash &&
                existing.ownerRevision == marker.ownerRevision
        } + marker
        val canonical = archive.sortedWith(
            compareBy<GrowthIdentityBackupCompletionMarker> { it.ownerBindingHash }
                .thenBy { it.ownerRevision },
        )
        // Throws when a 129th distinct marker would be stored, and nothing is committed in that
        // case.
        require(canonical.size <= maxCompletionArchiveEntries)
        return canonical
    }

    /**
     * Uses the archive first. Otherwise the legacy journal becomes a one-element list, or an empty
     * list if neither key exists.
     */
    private fun loadJournals(): List<GrowthIdentityBackupJournal> =
        preferences.getString(journalArchiveKey, null)
            ?.let(GrowthIdentityBackupStateCodec::decodeJournals)
            ?: preferences.getString(journalKey, null)
                ?.let(GrowthIdentityBackupStateCodec::decodeJournal)
                ?.let { listOf(it) }
                .orEmpty()

    private fun requireJournalArchive(journals: List<GrowthIdentityBackupJournal>) {
        require(journals.size <= maxJournalArchiveEntries)
        // At most one unbound journal is allowed, and no two bound journals may share the same
        // hash and revision pair.
        require(journals.count { it.ownerBindingHash == null } <= 1)
        require(
            journals
                .filter { it.ownerBindingHash != null }
                .distinctBy { it.ownerBindingHash to it.ownerRevision }
                .size == journals.count { it.ownerBindingHash != null },
        )
    }

    private companion object {
        const val preferencesName = "alnemex_growth_identity_backup_setup_v1"
        const val journalArchiveKey = "journal_archive_v2"
        const val journalKey = "pending_journal"
        const val completionArchiveKey = "completion_archive_v2"
        const val completionKey = "completion_marker"
        const val maxCompletionArchiveEntries = 128
        const val maxJournalArchiveEntries = 128
    }
}
