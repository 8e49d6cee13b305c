/*
 * Queues a forced push-registration refresh through AlneMexPushRegistrationRefreshWorker, tagged
 * with a fixed reason, after a contextual alias is seen during sync.
 */
package com.alnemex.android.chat

import android.content.Context

import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker

internal const val ContextualAliasRefreshReason = "contextual_alias_observed_after_sync"

internal fun refreshAfterContextualAliasSync(context: Context) {
    AlneMexPushRegistrationRefreshWorker.enqueue(
        context = context,
        reason = ContextualAliasRefreshReason,
        force = true,
    )
}
