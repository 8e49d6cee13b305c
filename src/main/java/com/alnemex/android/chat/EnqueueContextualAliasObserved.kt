/*
 * Enqueues a push registration refresh with the reason contextual_alias_observed_after_sync and
 * its flag set true.
 */
package com.alnemex.android.chat

import android.content.Context
import com.alnemex.android.push.AlneMexPushRegistrationRefreshWorker

internal fun enqueueContextualAliasObserved(context: Context) { AlneMexPushRegistrationRefreshWorker.enqueue(context, "contextual_alias_observed_after_sync", true) }
