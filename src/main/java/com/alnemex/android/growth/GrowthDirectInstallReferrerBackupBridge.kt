/*
 * Carries the direct-install-referrer state through an encrypted backup, with export and restore
 * both switched off by the build's invite flag. Export hands the work to the state store. Restore
 * decodes the raw string and asks the backup policy whether anything should come back. It then
 * writes the pending invite into the invite store first, and that result decides whether the
 * referrer token state is written at all.
 */
package com.alnemex.android.growth

import android.content.Context
import com.alnemex.android.config.AlneMexRuntimeBuildConfig

object GrowthDirectInstallReferrerBackupBridge {
    fun exportCanonical(context: Context, nowMillis: Long = System.currentTimeMillis()): String? {
        if (!AlneMexRuntimeBuildConfig.inviteEnabled) return null
        val applicationContext = context.applicationContext
        return GrowthDirectInstallReferrerStateStore(applicationContext)
            .exportCanonicalForEncryptedBackup(nowMillis)
    }

    fun restoreCanonical(
        context: Context,
        raw: String,
        nowMillis: Long
    ): Boolean {
        if (!AlneMexRuntimeBuildConfig.inviteEnabled) return false
        // A decode that throws or yields null makes restore report false rather than crash.
        val state = runCatching { GrowthDirectInstallReferrerStateCodec.decode(raw) }
            .getOrNull() ?: return false
        return when (
            val decision = GrowthDirectInstallReferrerBackupPolicy
                .restoreDecision(state, nowMillis)
        ) {
            // Completed or expired snapshots count as handled, so true is returned without
            // touching either store.
            GrowthDirectInstallReferrerBackupRestoreDecision.IgnoreOptionalState -> true
            is GrowthDirectInstallReferrerBackupRestoreDecision.RestorePending -> {
                val value = decision.value
                // restoreDecision yields RestorePending only when pendingInvite is non-null, so
                // this check is not expected to throw.
                val intent = requireNotNull(value.pendingInvite)
                val applicationContext = context.applicationContext
                val tokenStore = GrowthDirectInstallReferrerStateStore(applicationContext)
                val inviteApplicationContext = context.applicationContext
                val inviteStore = GrowthPendingInviteStore(inviteApplicationContext)
                val result = inviteStore.restoreExactFromEncryptedBackup(intent, nowMillis)
                // Unavailable fails the restore and Stale succeeds without writing the token. Any
                // other result writes the token state, where Conflict still counts as success.
                if (
                    result == GrowthPendingInviteCasResult.Unavailable
                ) {
                    false
                } else if (result == GrowthPendingInviteCasResult.Stale) {
                    true
                } else {
                tokenStore.restoreExactFromEncryptedBackup(value) in setOf(
                    GrowthDirectInstallReferrerStateMutation.Applied,
                    GrowthDirectInstallReferrerStateMutation.AlreadyMatching,
                    GrowthDirectInstallReferrerStateMutation.Conflict
                )
                }
            }
        }
    }
}
