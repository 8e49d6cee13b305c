/*
 * Enqueues a push registration refresh, flag false, only when the syncer has an appContext.
 */
package com.alnemex.android.chat

import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker

internal fun ContextualChatSyncer.followUpStableContextualSync() { appContext?.let { AlneMexPushRegistrationRefreshWorker.enqueue(it, "stable_contextual_sync_peer_activity", false) } }
