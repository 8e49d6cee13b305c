/*
 * Maps the invite mode to and from its lowercase wire string.
 */
package com.alnemex.android.protocol

import java.util.Locale

enum class ContactInviteV2Mode(val wireValue: String) {
    Live("live"),
    Public("public");

    companion object {
        /**
         * " LIVE " trims and lowercases to Live; null or unknown text yields null.
         */
        fun fromWire(raw: String?): ContactInviteV2Mode? {
            val normalized = raw?.trim()?.lowercase(Locale.US)
            return entries.firstOrNull { it.wireValue == normalized }
        }
    }
}
