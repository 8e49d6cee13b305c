/*
 * Holds a cached KNS profile record and derives display values from it. The visibleProfileFields
 * getter passes each optional contact field through profileField, which drops blank entries, so
 * callers get only the populated fields, in a fixed order.
 */
package com.alnemex.android.profile

private fun profileField(label: String, value: String?, kind: FieldKind): KnsProfileField? {
    // Trims first, so null or "  " yields null and the field is omitted, while "  a " becomes "a".
    val normalized = value?.trim()?.takeIf(String::isNotEmpty) ?: return null
    return KnsProfileField(label, normalized, kind)
}

data class KnsProfileInfo(
    val address: String,
    val primaryDomain: String?,
    val primaryInscriptionId: String?,
    val domains: List<KnsDomainInfo>,
    val profileAvatarUrl: String?,
    val profileBio: String?,
    val redirectUrl: String?,
    val x: String?,
    val website: String?,
    val telegram: String?,
    val discord: String?,
    val contactEmail: String?,
    val bannerUrl: String?,
    val github: String?,
    val fetchedAtMillis: Long,
) {
    val displayDomain: String?
        get() = primaryDomain?.trim()?.takeIf(String::isNotEmpty)
    /**
     * Strips only a trailing ".kas", so "alice.kas" gives "alice"; the result is null when the
     * primary domain is blank.
     */
    val displayName: String?
        get() = displayDomain?.removeSuffix(".kas")

    /**
     * This order is the display order, and each call to the getter rebuilds the list.
     */
    val visibleProfileFields: List<KnsProfileField>
        get() =
            listOfNotNull(
                profileField("Bio", profileBio, FieldKind.Text),
                profileField("Website", website, FieldKind.Url),
                profileField("X", x, FieldKind.Url),
                profileField("Telegram", telegram, FieldKind.Url),
                profileField("Discord", discord, FieldKind.Text),
                profileField("Email", contactEmail, FieldKind.Email),
                profileField("GitHub", github, FieldKind.Url),
                profileField("Redirect", redirectUrl, FieldKind.Url),
                profileField("Banner", bannerUrl, FieldKind.Url),
                profileField("Avatar", profileAvatarUrl, FieldKind.Url),
            )
}
