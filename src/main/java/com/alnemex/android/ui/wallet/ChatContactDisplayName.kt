/*
 * Chooses a contact's chat name: a non-blank KNS domain first, then a manual name not shaped like
 * an address or technical alias, then a name from a trusted source.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.ContactEntity
import java.util.Locale

internal fun ContactEntity.chatVisibleDisplayName(): String? {
    val source = displayNameSource?.trim()?.lowercase(Locale.ROOT)
    val candidate = displayName?.trim()
    // The source is compared trimmed and lowercased, so " KNS " counts as trusted; a blank name
    // gives null.
    return candidate?.takeIf { it.isNotBlank() }?.takeIf { source in trustedDisplayNameSources }
}

internal fun ContactEntity.chatPrimaryDisplayName(): String? {
    val source = displayNameSource?.trim()?.lowercase(Locale.ROOT)
    val manualName = displayName?.trim()
        ?.takeIf { it.isNotBlank() }
        ?.takeIf { source == "manual" && !it.isAlneMexTechnicalContextualAliasForDisplay() }
    return knsDomain?.trim()?.takeIf { it.isNotBlank() }
        ?: manualName
        ?: chatVisibleDisplayName()
}

internal fun String.isAlneMexTechnicalContextualAliasForDisplay(): Boolean {
    val normalized = trim().lowercase(Locale.ROOT)
    if (normalized.startsWith("kaspa:") || normalized.startsWith("kaspatest:")) return true
    // True for 12 or more hex characters or crin_/kbr1_ ids, each optionally followed by a
    // __suffix, e.g. "abcdef012345__2".
    return normalized.matches(Regex("^([0-9a-f]{12,}|crin_[a-z0-9_]+|kbr1_[a-z0-9_]+)(?:__[a-z0-9]+)?$"))
}

private val trustedDisplayNameSources = setOf(
    "manual",
    "kns",
    "preinstalled_test_contact_v1",
    "public_contact_profile_v1",
    "contact_invite_v2",
    "direct_invite",
)
