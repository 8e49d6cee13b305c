/*
 * Decides whether a newly stored fast push message should trigger a background attachment
 * prefetch.
 */
package com.alnemex.android.fast

import java.util.Locale

object FastAttachmentPrefetchPolicy {
    fun shouldEnqueue(type: String?, payloadKind: String?, deliveryKind: String?, stored: Boolean): Boolean {
        // True only when the message was stored, the trimmed lowercase type is one of two fast
        // names, and delivery kind equals Reference's wire value.
        return stored &&
            setOf("alnemex_fast_inline_v1", "alnemex_fast_ref_v1").contains(type?.trim()?.lowercase(Locale.US)) &&
            deliveryKind?.trim()?.lowercase(Locale.US) == com.alnemex.android.fast.FastMessageDeliveryKind.Reference.wireValue
    }
}
