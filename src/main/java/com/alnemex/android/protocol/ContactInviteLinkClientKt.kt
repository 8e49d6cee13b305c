/*
 * Two JSONObject readers for the invite link client; both return null for absent keys, empty
 * values, and "null" or "undefined" in any letter case. The first trims its value, while the
 * second rejects any value with surrounding whitespace.
 */
package com.alnemex.android.protocol

import org.json.JSONObject

internal fun JSONObject.optInviteLinkString(name: String): String? {
    return if (!has(name)) {
        null
    } else {
        optString(name).trim().takeIf { it.isNotEmpty() }
            ?.takeUnless { it.equals("null", ignoreCase = true) || it.equals("undefined", ignoreCase = true) }
    }
}

internal fun JSONObject.optInviteLinkRawString(name: String): String? {
    return if (!has(name)) {
        null
    } else {
        optString(name)
            .takeIf { it.isNotEmpty() && it == it.trim() }
            ?.takeUnless { it.equals("null", ignoreCase = true) || it.equals("undefined", ignoreCase = true) }
    }
}
