/*
 * Runs a one-shot groups refresh when the wallet screen comes to the foreground. On the IO
 * dispatcher it first drains pending wakes, then syncs either the visible group or all known
 * groups. Afterwards it reloads that group's join requests into the shared Compose state, but only
 * if the same group is still selected and the wallet address still matches. Any failure other than
 * cancellation is logged and swallowed.
 */
package com.alnemex.android.ui.wallet

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.alnemex.android.chat.GroupMessagingUseCase
import com.alnemex.android.db.GroupConversationEntity
import com.alnemex.android.groups.GroupsFastFeedClient
import com.alnemex.android.groups.GroupsFastFeedJoinRequestSummary
import com.alnemex.android.groups.GroupsFastFeedRuntime
import com.alnemex.android.wallet.WalletSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun alneMexWalletForegroundRefresh(
    visibleGroup: GroupConversationEntity?,
    wallet: WalletSummary?,
    walletAddress: String,
    context: Context,
    selectedGroupIdState: MutableState<String?>,
    groupMessaging: GroupMessagingUseCase,
    groupJoinRequestsByGroupIdState: MutableState<Map<String, List<GroupsFastFeedJoinRequestSummary>>>,
) {
    try {
        // Foreground: flush pending wakes once, then refresh the visible group (one page) or, without one, the known groups.
        withContext(Dispatchers.IO) {
            // A failed wake drain is only logged, so the group sync below still runs.
            try {
                GroupsFastFeedRuntime.drainPendingWakesCoalesced(context.applicationContext, "foreground_one_shot_pending_wakes")
            } catch (ce: CancellationException) {
                throw ce
            } catch (t: Throwable) {
                Log.w("AlneMexApp", "Groups pending wake one-shot failed", t)
            }
            if (visibleGroup == null) {
                GroupsFastFeedRuntime.syncKnownGroups(context.applicationContext, "foreground_known_groups", 1, GroupsFastFeedClient())
            } else {
                // The id is trimmed and compared ignoring case, so a padded or upper-case form of
                // this id also triggers the public-defaults bootstrap before the sync.
                if (visibleGroup.groupId.trim().equals("kg2_alnemex_group_public_v1", ignoreCase = true)) {
                    GroupsFastFeedRuntime.bootstrapPublicDefaultsIfDue(context.applicationContext, "open_group_public_defaults")
                }
                GroupsFastFeedRuntime.syncVisibleGroup(context.applicationContext, visibleGroup.groupId, "open_group", 1)
            }
        }

        // This is checked again after the IO work because the selection may have changed while it
        // ran; a null selection never matches, so nothing is refreshed then.
        if (visibleGroup == null || !selectedGroupIdState.value.equals(visibleGroup.groupId, ignoreCase = true)) return@alneMexWalletForegroundRefresh
        // A null wallet or address makes the chain non-true, so a missing or different wallet
        // skips the join-request refresh.
        if (wallet?.address?.trim()?.equals(walletAddress, ignoreCase = true) != true) return@alneMexWalletForegroundRefresh
        refreshGroupJoinRequests(groupMessaging, groupJoinRequestsByGroupIdState, visibleGroup)
    } catch (ce: CancellationException) {
        throw ce
    } catch (t: Throwable) {
        Log.w("AlneMexApp", "Groups foreground one-shot failed", t)
    }
}
