/*
 * Keeps one direct-invite referrer state encrypted in private preferences and applies guarded
 * transitions to it. Every public method holds a single process-wide lock while it loads the
 * stored envelope, opens and decodes it, and then either reports a result or seals and writes a
 * new state. A missing record is Absent, and a record that cannot be opened or decoded is
 * Unavailable. Every mutation writes when the state is Absent and returns Unavailable when it
 * cannot be read. A present state is accepted unchanged only when it matches, or moved forward
 * only along the pending-to-completed path; any other present state is reported as Conflict and
 * left as it is.
 */
package com.alnemex.android.growth

import android.content.Context

/** Encrypted private storage for direct-invite Install Referrer state. */
class GrowthDirectInstallReferrerStateStore private constructor(
    private val persistence: GrowthDirectInstallReferrerStatePersistence,
    private val cryptor: GrowthDirectInstallReferrerStateCryptor,
) {
    /**
     * Uses the application context, so the given context itself is not kept by the preferences
     * wrapper.
     */
    constructor(context: Context) : this(
        persistence = SharedPreferencesGrowthDirectInstallReferrerStatePersistence(
            context.applicationContext.getSharedPreferences(
                preferencesName,
                Context.MODE_PRIVATE,
            )
        ),
        cryptor = AndroidKeystoreGrowthDirectInstallReferrerStateCryptor(),
    )

    /** Test materialization entry point; allocates no Android Context, preferences, or Keystore. */
    internal constructor(
        persistence: GrowthDirectInstallReferrerStatePersistence,
        cryptor: GrowthDirectInstallReferrerStateCryptor,
        testing: Unit,
    ) : this(persistence = persistence, cryptor = cryptor)

    /**
     * Returns Absent, Unavailable or Present, with the same meaning as in loadLocked.
     */
    internal fun load(): GrowthDirectInstallReferrerStoredState =
        synchronized(ProcessLock) { loadLocked() }

    /**
     * A stored Completed state for the same slug hash counts as AlreadyMatching, so a finished
     * invite is never reset to pending. For example, recordPending for slug X after markCompleted
     * for X returns AlreadyMatching and leaves the state Completed. A different pending invite, or
     * NoInvite, gives Conflict.
     */
    fun recordPending(
        pending: GrowthPendingInvite,
    ): GrowthDirectInstallReferrerStateMutation = synchronized(ProcessLock) {
            // Built without validation; an invalid invite fails in writeLocked's encode and is
            // reported as Unavailable.
            val current = GrowthDirectInstallReferrerStateCodec.pending(pending)
            when (val loaded = loadLocked()) {
                GrowthDirectInstallReferrerStoredState.Absent -> writeLocked(current)
                GrowthDirectInstallReferrerStoredState.Unavailable ->
                    GrowthDirectInstallReferrerStateMutation.Unavailable
                is GrowthDirectInstallReferrerStoredState.Present ->
                    if (loaded.value == current) GrowthDirectInstallReferrerStateMutation.AlreadyMatching
                    else if (
                        loaded.value.stage == GrowthDirectInstallReferrerStage.Completed &&
                        loaded.value.slugSha256 == current.slugSha256
                    ) {
                            GrowthDirectInstallReferrerStateMutation.AlreadyMatching
                        } else GrowthDirectInstallReferrerStateMutation.Conflict
            }
        }

    /** Moves the matching pending state to completed; any other stored state is a conflict. */
    fun markCompleted(
        pending: GrowthPendingInvite,
    ): GrowthDirectInstallReferrerStateMutation = synchronized(ProcessLock) {
            val completed = GrowthDirectInstallReferrerStateCodec.completed(pending.opaqueSlug)
            when (val loaded = loadLocked()) {
                // Nothing is stored, so there is no pending state to move. The completed state is
                // written directly.
                GrowthDirectInstallReferrerStoredState.Absent -> writeLocked(completed)
                GrowthDirectInstallReferrerStoredState.Unavailable ->
                    GrowthDirectInstallReferrerStateMutation.Unavailable
                is GrowthDirectInstallReferrerStoredState.Present ->
                    if (loaded.value == completed) {
                        GrowthDirectInstallReferrerStateMutation.AlreadyMatching
                    } else if (
                        loaded.value.slugSha256 == completed.slugSha256 &&
                        loaded.value.stage == GrowthDirectInstallReferrerStage.Pending
                    ) {
                            writeLocked(completed)
                        } else GrowthDirectInstallReferrerStateMutation.Conflict
            }
        }

    /**
     * Writes only into empty storage. An existing NoInvite is AlreadyMatching, and any invite
     * state already stored gives Conflict.
     */
    fun markNoInvite(): GrowthDirectInstallReferrerStateMutation = synchronized(ProcessLock) {
        when (val loaded = loadLocked()) {
            GrowthDirectInstallReferrerStoredState.Absent ->
                writeLocked(GrowthDirectInstallReferrerStateCodec.noInvite)
            GrowthDirectInstallReferrerStoredState.Unavailable ->
                GrowthDirectInstallReferrerStateMutation.Unavailable
            is GrowthDirectInstallReferrerStoredState.Present ->
                if (loaded.value == GrowthDirectInstallReferrerStateCodec.noInvite) {
                    GrowthDirectInstallReferrerStateMutation.AlreadyMatching
                } else GrowthDirectInstallReferrerStateMutation.Conflict
        }
    }

    /**
     * Returns null when nothing is stored or the record cannot be read. Otherwise it returns the
     * backup policy's result for the given time.
     */
    fun exportCanonicalForEncryptedBackup(nowMillis: Long): String? = synchronized(ProcessLock) {
        (loadLocked() as? GrowthDirectInstallReferrerStoredState.Present)?.value
            ?.let { GrowthDirectInstallReferrerBackupPolicy.exportCanonical(it, nowMillis) }
    }

    /** Writes the restored state only if nothing is stored yet. */
    fun restoreExactFromEncryptedBackup(
        value: GrowthDirectInstallReferrerState,
    ): GrowthDirectInstallReferrerStateMutation = synchronized(ProcessLock) {
        // The value is validated only by encode inside writeLocked, so an invalid restored state
        // gives Unavailable. Any different stored state gives Conflict.
        when (val loaded = loadLocked()) {
            GrowthDirectInstallReferrerStoredState.Absent -> writeLocked(value)
            GrowthDirectInstallReferrerStoredState.Unavailable ->
                GrowthDirectInstallReferrerStateMutation.Unavailable
            is GrowthDirectInstallReferrerStoredState.Present ->
                if (loaded.value == value) {
                    GrowthDirectInstallReferrerStateMutation.AlreadyMatching
                } else GrowthDirectInstallReferrerStateMutation.Conflict
        }
    }

    private fun loadLocked(): GrowthDirectInstallReferrerStoredState {
        // A read that throws is treated like a missing record, so it gives Absent rather than
        // Unavailable.
        val envelope = runCatching { persistence.read() }.getOrNull()
            ?: return GrowthDirectInstallReferrerStoredState.Absent
        // A decryption failure or a decode failure, including JSON that is valid but not
        // canonical, gives Unavailable. That blocks every mutation until the record can be read
        // again.
        return runCatching {
            GrowthDirectInstallReferrerStateCodec.decode(cryptor.open(envelope))
        }.fold(
            onSuccess = { GrowthDirectInstallReferrerStoredState.Present(it) },
            onFailure = { GrowthDirectInstallReferrerStoredState.Unavailable },
        )
    }

    private fun writeLocked(
        value: GrowthDirectInstallReferrerState,
    ): GrowthDirectInstallReferrerStateMutation {
        // If validation or sealing fails, Unavailable is returned before storage is touched.
        val envelope = runCatching {
            cryptor.seal(GrowthDirectInstallReferrerStateCodec.encode(value))
        }.getOrNull() ?: return GrowthDirectInstallReferrerStateMutation.Unavailable
        // A false result or an exception from write both count as Unavailable.
        return runCatching { persistence.write(envelope) }.getOrDefault(false)
            .let {
                if (it) GrowthDirectInstallReferrerStateMutation.Applied
                else GrowthDirectInstallReferrerStateMutation.Unavailable
            }
    }

    companion object {
        internal const val preferencesName = "alnemex_contact_growth_install_referrer_v1"

        internal const val recordKey = "direct_invite_install_referrer_state_v1"
        /**
         * Held by the companion object, so store instances in one process share it and their
         * read-then-write sequences never interleave.
         */
        private val ProcessLock = Any()
    }
}
