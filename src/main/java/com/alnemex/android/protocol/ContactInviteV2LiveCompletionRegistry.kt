/*
 * Keeps per-wallet records of completed live contact invites in a Room database and streams,
 * completes and consumes them by invite id. Each entry point first normalizes its input: addresses
 * are trimmed and lowercased, ids are trimmed, and blank values are rejected. Bad input yields an
 * empty flow, false or null, never an exception. The Context overloads get the database from the
 * provider and hand off to the database overloads. The two write paths each run in one Room
 * transaction that first calls expireUnfinished with a cutoff 30 minutes before the given time,
 * and only then writes.
 */
package com.alnemex.android.protocol

import android.content.Context
import androidx.room.withTransaction
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.db.AlneMexDatabaseProvider
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

object ContactInviteV2LiveCompletionRegistry {
    /**
     * Name of the old SharedPreferences file, read only by discardLegacyPersistenceOnce.
     */
    private const val legacyPreferencesName = "alnemex_contact_invite_live_completion_v1"

    fun observe(
        context: Context?,
        walletAddress: String?
    ): Flow<List<ContactInviteV2LiveCompletion>> {
        // A missing context or blank wallet gives a flow that emits one empty list instead of
        // failing.
        val applicationContext = context?.applicationContext ?: return flowOf(emptyList())
        val ownerWalletAddress = walletAddress.normalizedAddress()
            .ifEmpty { return flowOf(emptyList()) }
        val database = AlneMexDatabaseProvider.get(applicationContext)
        // Rows that fail any check below are dropped one by one, so one bad row never ends the
        // stream.
        return database.contactInviteLiveRegistryDao()
            .observeCompleted(ownerWalletAddress)
            .map { rows ->
                rows.mapNotNull { row ->
                    val peerWalletAddress = row.peerAddress
                        .normalizedAddress()
                        .ifEmpty { return@mapNotNull null }
                    val conversationId = row.conversationId
                        ?.trim()
                        ?.ifEmpty { null }
                        ?: return@mapNotNull null
                    // Only positive timestamps pass. No 30-minute cutoff is applied here, unlike
                    // in consume.
                    val completedAtMillis = row.completedAtMillis
                        ?.takeIf { it > 0L }
                        ?: return@mapNotNull null
                    ContactInviteV2LiveCompletion(
                        inviteId = row.inviteId,
                        peerAddress = peerWalletAddress,
                        conversationId = conversationId,
                        completedAtMillis = completedAtMillis
                    )
                }
            }
    }

    suspend fun completeIfActive(
        context: Context?,
        walletAddress: String?,
        inviteId: String?,
        peerAddress: String?,
        conversationId: String?,
        completedAtMillis: Long
    ): Boolean {
        val applicationContext = context?.applicationContext ?: return false
        val ownerWalletAddress = walletAddress.normalizedAddress()
            .ifEmpty { return false }
        val normalizedInviteId = inviteId?.trim()?.ifEmpty { null } ?: return false
        val normalizedPeerWalletAddress = peerAddress.normalizedAddress()
            .ifEmpty { return false }
        val normalizedConversationId = conversationId?.trim()?.ifEmpty { null }
            ?: return false
        if (completedAtMillis <= 0L) return false
        val database = AlneMexDatabaseProvider.get(applicationContext)
        // The database overload normalizes again. Trimming and lowercasing give the same result
        // when applied twice, so values already normalized stay the same.
        return completeIfActive(
            database = database,
            walletAddress = ownerWalletAddress,
            inviteId = normalizedInviteId,
            peerAddress = normalizedPeerWalletAddress,
            conversationId = normalizedConversationId,
            completedAtMillis = completedAtMillis
        )
    }

    suspend fun completeIfActive(
        database: AlneMexDatabase,
        walletAddress: String?,
        inviteId: String?,
        peerAddress: String?,
        conversationId: String?,
        completedAtMillis: Long
    ): Boolean {
        val ownerWalletAddress = walletAddress.normalizedAddress()
            .ifEmpty { return false }
        val normalizedInviteId = inviteId?.trim()?.ifEmpty { null } ?: return false
        val normalizedPeerWalletAddress = peerAddress.normalizedAddress()
            .ifEmpty { return false }
        val normalizedConversationId = conversationId?.trim()?.ifEmpty { null }
            ?: return false
        if (completedAtMillis <= 0L) return false
        // completedAtMillis serves as the current time for expiry. For example, 10_000_000 gives a
        // cutoff of 8_200_000.
        return database.withTransaction {
            val dao = database.contactInviteLiveRegistryDao()
            // Completions older than 30 minutes are past the cutoff
            dao.expireUnfinished(
                completedAtMillis,
                completedAtMillis - 1_800_000L
            )
            // True only when the DAO reports exactly one changed row. Any other count returns
            // false.
            dao.completeIfActive(
                normalizedInviteId,
                ownerWalletAddress,
                normalizedPeerWalletAddress,
                normalizedConversationId,
                completedAtMillis
            ) == 1
        }
    }

    suspend fun consume(
        context: Context?,
        walletAddress: String?,
        inviteId: String?,
        nowMillis: Long
    ): ContactInviteV2LiveCompletion? {
        val applicationContext = context?.applicationContext ?: return null
        val ownerWalletAddress = walletAddress.normalizedAddress()
            .ifEmpty { return null }
        val normalizedInviteId = inviteId?.trim()?.ifEmpty { null } ?: return null
        if (nowMillis <= 0L) return null
        val database = AlneMexDatabaseProvider.get(applicationContext)
        return consume(
            database = database,
            walletAddress = ownerWalletAddress,
            inviteId = normalizedInviteId,
            nowMillis = nowMillis
        )
    }

    suspend fun consume(
        database: AlneMexDatabase,
        walletAddress: String?,
        inviteId: String?,
        nowMillis: Long
    ): ContactInviteV2LiveCompletion? {
        val ownerWalletAddress = walletAddress.normalizedAddress()
            .ifEmpty { return null }
        val normalizedInviteId = inviteId?.trim()?.ifEmpty { null } ?: return null
        if (nowMillis <= 0L) return null
        return database.withTransaction {
            val dao = database.contactInviteLiveRegistryDao()
            // For example, nowMillis 5_000_000 gives a cutoff of 3_200_000.
            val completionCutoffMillis = nowMillis - 1_800_000L
            // Expire before reading: a record that crossed the cutoff must not be consumed.
            dao.expireUnfinished(
                nowMillis,
                completionCutoffMillis
            )
            // Returning from the lambda ends the transaction normally, so the expiry above still
            // takes effect when the invite is unknown.
            val row = dao.get(normalizedInviteId) ?: return@withTransaction null
            val peerWalletAddress = row.peerAddress
                .normalizedAddress()
                .ifEmpty { return@withTransaction null }
            val conversationId = row.conversationId
                ?.trim()
                ?.ifEmpty { null }
                ?: return@withTransaction null
            // The comparison is strict, so a completion exactly at the cutoff is refused. With a
            // cutoff of 3_200_000, a value of 3_200_000 gives null and 3_200_001 passes.
            val completedAtMillis = row.completedAtMillis
                ?.takeIf { it > completionCutoffMillis }
                ?: return@withTransaction null
            // This is exact string equality against the normalized owner, so a stored wallet with
            // other casing or spaces never matches.
            if (row.walletAddress != ownerWalletAddress) {
                return@withTransaction null
            }
            // The result is built only when consumeCompleted reports exactly one row. Its values
            // come from the row read earlier in this same transaction.
            if (dao.consumeCompleted(
                    normalizedInviteId,
                    ownerWalletAddress,
                    nowMillis,
                    completionCutoffMillis
                ) != 1
            ) {
                return@withTransaction null
            }
            // inviteId is the normalized argument, not the stored row's id.
            ContactInviteV2LiveCompletion(
                inviteId = normalizedInviteId,
                peerAddress = peerWalletAddress,
                conversationId = conversationId,
                completedAtMillis = completedAtMillis
            )
        }
    }

    // Clears the legacy SharedPreferences registry if it still holds entries.
    internal fun discardLegacyPersistenceOnce(context: Context) {
        // MODE_PRIVATE keeps the file to this app's own user id.
        val preferences = context.getSharedPreferences(legacyPreferencesName, Context.MODE_PRIVATE)
        if (preferences.all.isNotEmpty()) {
            // commit() writes synchronously on the calling thread, and its boolean result is
            // ignored. Checking for entries first avoids a write when the file is already empty.
            preferences.edit().clear().commit()
        }
    }

    private fun String?.normalizedAddress(): String =
        this?.trim()?.lowercase(Locale.US).orEmpty()
}
