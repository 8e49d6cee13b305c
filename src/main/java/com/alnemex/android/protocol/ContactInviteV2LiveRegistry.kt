/*
 * Records live contact invites per wallet in a Room table and answers whether an invite is still
 * active at a given time. Each database-level call first expires stale rows with the same clock
 * value, then inserts, extends or queries, all inside one transaction so expiry and the following
 * step happen together. The context overloads reject bad input early, clear the old
 * SharedPreferences store when registering, then delegate to the database overloads.
 */
package com.alnemex.android.protocol

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.db.ContactInviteLiveRegistryEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import java.util.Locale

/**
 * Tracks locally registered live invites by their exact `invite_id` and registered expiry,
 * turning those expiry timestamps into ingress-time checks backed by the app database.
 */
object ContactInviteV2LiveRegistry {
    /**
     * Upper bound on a live invite's lifetime: 15 minutes, or 900,000 ms, measured from
     * registration to expiry.
     */
    const val liveInviteMaximumTtlMillis: Long = 15L * 60L * 1000L
    /**
     * Thirty minutes (1,800,000 ms); each expiry pass gets now minus this value as its completion
     * cutoff.
     */
    const val completionRetentionMillis: Long = 30L * 60L * 1000L
    private const val activeState = "active"
    private const val legacyPreferencesName = "alnemex_contact_invite_live_registry_v1"

    /**
     * Needs a positive start and a strictly later expiry no more than the TTL away. For example,
     * registered 1,000 and expiring 901,000 passes, 901,001 fails, and an expiry of 1,000 fails.
     */
    internal fun acceptsRegistrationWindow(
        registeredAtMillis: Long,
        expiresAtMillis: Long
    ): Boolean {
        return registeredAtMillis > 0L &&
            expiresAtMillis > registeredAtMillis &&
            (expiresAtMillis - registeredAtMillis) <= liveInviteMaximumTtlMillis
    }

    suspend fun register(
        database: AlneMexDatabase,
        walletAddress: String,
        inviteId: String,
        expiresAtMillis: Long,
        registeredAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        // Wallets are trimmed and lowercased in the US locale here and in isActive, so both use
        // the same key regardless of input case; the return inside ifEmpty leaves register itself.
        val wallet = walletAddress.trim().lowercase(Locale.US).ifEmpty { return false }
        val invite = inviteId.trim().ifEmpty { return false }
        if (!acceptsRegistrationWindow(registeredAtMillis, expiresAtMillis)) {
            return false
        }
        // Running expiry and insert-or-extend in one transaction keeps another caller from
        // changing the row between the two steps.
        return database.withTransaction {
            val dao = database.contactInviteLiveRegistryDao()
            // The caller-supplied registration time doubles as the expiry clock, so a past or
            // future registeredAtMillis shifts what gets expired.
            dao.expireUnfinished(
                nowMillis = registeredAtMillis,
                oldestCompletionMillis =
                    registeredAtMillis - completionRetentionMillis
            )
            // An existing row (insert ignored) is only accepted if it can be extended while still active.
            dao.insert(
                ContactInviteLiveRegistryEntity(
                    inviteId = invite,
                    walletAddress = wallet,
                    expiresAtMillis = expiresAtMillis,
                    state = activeState,
                    registeredAtMillis = registeredAtMillis,
                    peerAddress = null,
                    conversationId = null,
                    completedAtMillis = null,
                    consumedAtMillis = null,
                    updatedAtMillis = registeredAtMillis
                )
            ) != -1L || dao.extendActive(
                inviteId = invite,
                walletAddress = wallet,
                expiresAtMillis = expiresAtMillis,
                updatedAtMillis = registeredAtMillis
            ) == 1
        }
    }

    suspend fun isActive(
        database: AlneMexDatabase,
        walletAddress: String,
        inviteId: String?,
        nowMillis: Long
    ): Boolean {
        val wallet = walletAddress.trim().lowercase(Locale.US).ifEmpty { return false }
        // A null, empty or whitespace-only invite id gives false without opening a transaction.
        val invite = inviteId?.trim()?.ifEmpty { null } ?: return false
        // Zero or negative clocks are refused, matching the positive-start rule for registration.
        if (nowMillis <= 0L) return false
        return database.withTransaction {
            val dao = database.contactInviteLiveRegistryDao()
            dao.expireUnfinished(
                nowMillis = nowMillis,
                oldestCompletionMillis =
                    nowMillis - completionRetentionMillis
            )
            // The answer comes only from the DAO query, run after the expiry pass in the same
            // transaction.
            dao.isActive(
                inviteId = invite,
                walletAddress = wallet,
                nowMillis = nowMillis
            )
        }
    }

    /**
     * Wipes the retired SharedPreferences-backed registry instead of importing it.
     */
    internal fun discardLegacyPersistenceOnce(context: Context) {
        val legacy = context.getSharedPreferences(legacyPreferencesName, Context.MODE_PRIVATE)
        // Writing only when entries exist means later calls only read the empty store; commit()
        // writes synchronously before returning.
        if (legacy.all.isNotEmpty()) {
            legacy.edit().clear().commit()
        }
    }

    /**
     * Convenience for code only holding a context; resolves the app database and uses the
     * transactional overload above.
     */
    suspend fun register(
        context: Context?,
        walletAddress: String,
        inviteId: String,
        expiresAtMillis: Long,
        registeredAtMillis: Long = System.currentTimeMillis()
    ): Boolean {
        val appContext = context?.applicationContext ?: return false
        // Only blankness is checked here; trimming and lowercasing happen in the database
        // overload.
        if (walletAddress.trim().isEmpty()) return false
        if (inviteId.trim().isEmpty()) return false
        if (!acceptsRegistrationWindow(registeredAtMillis, expiresAtMillis)) {
            return false
        }
        // Runs on each context-based registration, after input checks pass, so invalid calls never
        // touch the old store.
        discardLegacyPersistenceOnce(appContext)
        return register(
            AlneMexDatabaseProvider.get(appContext),
            walletAddress,
            inviteId,
            expiresAtMillis,
            registeredAtMillis
        )
    }

    /** Context-based convenience wrapper; missing data or an invalid clock yields false. */
    suspend fun isActive(
        context: Context?,
        walletAddress: String,
        inviteId: String?,
        nowMillis: Long
    ): Boolean {
        val appContext = context?.applicationContext ?: return false
        // The safe call means both null and blank invite ids count as missing.
        if (walletAddress.trim().isEmpty() || inviteId?.trim().isNullOrEmpty()) return false
        if (nowMillis <= 0L) return false
        return isActive(
            AlneMexDatabaseProvider.get(appContext),
            walletAddress,
            inviteId,
            nowMillis
        )
    }

    /** Expires unfinished entries as of [nowMillis] and returns the DAO's affected count. */
    suspend fun prune(context: Context?, nowMillis: Long): Int {
        val appContext = context?.applicationContext ?: return 0
        if (nowMillis <= 0L) return 0
        // A single DAO call, so no transaction wrapper is used, unlike the other two paths.
        return AlneMexDatabaseProvider.get(appContext).contactInviteLiveRegistryDao().expireUnfinished(
            nowMillis = nowMillis,
            oldestCompletionMillis = nowMillis - completionRetentionMillis
        )
    }
}
