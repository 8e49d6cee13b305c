/*
 * Maps wire strings to route constants, ignoring surrounding whitespace and letter case;
 * fromWireValue returns null for null or unknown values.
 */
package com.alnemex.android.ui.wallet

import java.util.Locale

enum class ChatAcceptedAttachmentRoute(val wireValue: String) {
    DirectFast("direct_fast"),
    DirectChain("direct_chain"),
    Group("group");

    companion object {
        fun fromWireValue(value: String?): ChatAcceptedAttachmentRoute? {
            val normalized = value?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
