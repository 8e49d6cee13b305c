/*
 * Bundles, as injectable function values, the steps that token recovery needs: a permission check,
 * reading and deleting the current token, and registering a token with three backends.
 */
package com.alnemex.android.push

import com.alnemex.android.fast.FastPushRegistrationResult
import com.alnemex.android.groups.GroupsFastFeedRegistrationRuntimeResult

internal data class AlneMexFcmTokenRecoveryOperations(
    val refreshPushAllowed: () -> Boolean,
    val currentToken: suspend () -> String,
    val deleteCurrentToken: suspend () -> Unit,
    val registerIndexer: suspend (String) -> PushRegistrationResult,
    val registerFast: suspend (String) -> FastPushRegistrationResult,
    val registerGroups: suspend (String) -> GroupsFastFeedRegistrationRuntimeResult
)
