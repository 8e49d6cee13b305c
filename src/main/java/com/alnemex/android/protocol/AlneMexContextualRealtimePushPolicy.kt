/*
 * Returns true for every payload that is not internal, and also for reactions even when they are
 * internal.
 */
package com.alnemex.android.protocol

object AlneMexContextualRealtimePushPolicy {
  fun usesVisiblePushAlias(payload: ParsedAlneMexChatPayload): Boolean =
    !payload.isInternal || payload.kind == AlneMexChatPayloadKind.Reaction
}
