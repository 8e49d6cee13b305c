package com.alnemex.android.groups

import android.content.Context
import com.alnemex.android.db.DiagnosticLogRepository
import com.alnemex.android.db.AlneMexDatabaseProvider
import com.alnemex.android.wallet.WalletGroupAccount0Binding
import com.alnemex.android.wallet.communication.WalletCommunicationSignature

object GroupsFastFeedRuntime {
    internal fun syncIdentityForAccount0Binding(
        binding: WalletGroupAccount0Binding,
        deviceId: String,
        signer: (String) -> WalletCommunicationSignature?,
    ): GroupsFastFeedSyncIdentity? {
        // A blank device id returns null before the signer is called. The trimmed id is both
        // signed and returned, so the two always match.
        val trimmedDeviceId = deviceId.trim().takeIf(String::isNotEmpty) ?: return null
        // These lines are the exact bytes signed, so changing their order, text or separator
        // changes the signature.
        val statement = listOf(
            "schema=groups-fast-feed-sync-v1",
            "wallet=${binding.address}",
            "device_id=$trimmedDeviceId",
        ).joinToString("\n")
        val signature = signer(statement) ?: return null
        // A signature from another route than the binding means the account changed mid-sync, so
        // this throws instead of returning null.
        if (signature.route != binding.route) throw IllegalStateException("group_account0_binding_changed")
        return GroupsFastFeedSyncIdentity(
            account0Address = binding.address,
            protocolDeviceId = trimmedDeviceId,
            signatureHex = signature.signatureHex,
            publicKeyHex = binding.publicKeyHex,
        )
    }

    private suspend fun log(
        context: Context,
        event: String,
        wake: GroupsFastFeedWakePayload? = null,
        details: String = "",
        level: String = "INFO",
    ) {
        // Logging failures are swallowed so diagnostics never break the caller.
        runCatching {
            // Ids are cut to 32 characters, and missing counters show as 0.
            val wakeSummary = wake?.let {
                "group=${it.groupId.take(32)}; event=${it.eventId.orEmpty().take(32)}; from=${it.fromSeq ?: 0L}; latest=${it.latestSeq ?: 0L}; coalesced=${it.coalescedCount ?: 0}"
            }.orEmpty()
            DiagnosticLogRepository(AlneMexDatabaseProvider.get(context.applicationContext)).log(
                level = level,
                module = "groups_fast_feed",
                event = event,
                details = listOf(wakeSummary, details).filter { it.isNotBlank() }.joinToString("; "),
            )
        }
    }

    /**
     * Only a change in joined state, either way, needs a refresh.
     */
    internal fun shouldRefreshRegistrationAfterMembershipTransition(
        wasJoinedBeforeSync: Boolean,
        isJoinedAfterSync: Boolean,
    ): Boolean = wasJoinedBeforeSync != isJoinedAfterSync

    private data class PublicHistoryBootstrapCandidate(
        val markerSource: String,
        val marker: PublicHistoryBootstrapMarker,
    )

    private enum class PublicHistoryBootstrapPhase(val wireValue: String) {
        Fetch("fetch"),
        Fetched("fetched"),
        Done("done");

        companion object {
            fun fromWireValue(value: String): PublicHistoryBootstrapPhase? =
                values().firstOrNull { it.wireValue == value }
        }
    }

    private data class PublicHistoryBootstrapMarker(
        val phase: PublicHistoryBootstrapPhase,
        val cutoffMillis: Long,
        val afterSeq: Long,
        val targetSeq: Long,
    ) {
        // Cursor format: phase|cutoffMillis|afterSeq|targetSeq
        val cursor: String
            get() = listOf(phase.wireValue, cutoffMillis, afterSeq, targetSeq).joinToString("|")

        companion object {
            fun parse(cursor: String?): PublicHistoryBootstrapMarker? {
                // Exactly four '|' fields are required, or the cursor returns null.
                val parts = cursor?.split('|')?.takeIf { it.size == 4 } ?: return null
                val phase = PublicHistoryBootstrapPhase.fromWireValue(parts[0]) ?: return null
                val cutoff = parts[1].toLongOrNull() ?: return null
                val after = parts[2].toLongOrNull() ?: return null
                val target = parts[3].toLongOrNull() ?: return null
                // Fetch keeps afterSeq at or below targetSeq; Fetched and Done keep it at or
                // above. For example, "fetch|0|5|10" parses, but "done|0|5|10" returns null.
                val validTarget = when (phase) {
                    PublicHistoryBootstrapPhase.Fetch -> after <= target
                    PublicHistoryBootstrapPhase.Fetched,
                    PublicHistoryBootstrapPhase.Done -> after >= target
                }
                if (cutoff < 0L || after < 0L || target < 0L || !validTarget) return null
                return PublicHistoryBootstrapMarker(phase, cutoff, after, target)
            }
        }
    }

    private data class PublicHistoryBootstrapPreparation(
        val candidates: Map<String, PublicHistoryBootstrapCandidate> = emptyMap(),
        val fetchedEvents: Int = 0,
        val storedEvents: Int = 0,
        val hasMore: Boolean = false,
    )
}
