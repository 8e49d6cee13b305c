/*
 * Normalizes relay text: addresses and ids are trimmed and lowercased, empty entries and
 * duplicates are dropped, and a grant key joins owner and profile id with a colon.
 */
@file:JvmName("RelayDataServerSettingsKt")

package com.alnemex.android.chat

import org.json.JSONArray

val RelaySharedAccessGrantSettings.sharedGrantKey: String
    get() = sharedGrantKey(ownerAddress, relayProfileId)

internal fun sharedGrantKey(ownerAddress: String, relayProfileId: String): String {
    // Example: owner " A " and profile "P1 " give "a:p1", so keys match regardless of case or
    // spacing.
    return "${ownerAddress.trim().lowercase()}:${relayProfileId.trim().lowercase()}"
}

internal fun JSONArray?.stringList(): List<String> {
    if (this == null) return emptyList()
    return buildList {
        for (index in 0 until length()) {
            optString(index).trim().lowercase().takeIf { it.isNotEmpty() }?.let(::add)
        }
    }.distinct()
}

internal fun List<String>.normalizedAddresses(): List<String> =
    mapNotNull { it.trim().lowercase().takeIf(String::isNotEmpty) }.distinct()
