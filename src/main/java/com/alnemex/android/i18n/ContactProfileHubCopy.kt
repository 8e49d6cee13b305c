/*
 * Wraps one locale's contact hub strings with lookup, locale-aware formatting, right-to-left
 * detection and export keyed by fixture id.
 */
package com.alnemex.android.i18n

import java.util.Locale

data class ContactProfileHubCopy(
    val localeId: String,
    private val valuesByKey: Map<ContactProfileHubTextKey, String>,
) {
    val isRtl: Boolean get() = localeId == "ar"

    /**
     * getValue throws when a key has no entry, so each copy must fill every key it is asked for.
     */
    fun get(key: ContactProfileHubTextKey): String = valuesByKey.getValue(key)

    fun format(
        key: ContactProfileHubTextKey,
        vararg args: Any?,
    ): String = String.format(Locale.forLanguageTag(localeId), get(key), *args)

    fun identityLine(identityName: String): String =
        listOf(get(ContactProfileHubTextKey.IdentityPrefix), identityName.trim())
            .filter(String::isNotEmpty)
            .joinToString(" ")

    fun valuesByFixtureId(): Map<String, String> =
        valuesByKey.entries.associate { (key, value) -> key.fixtureId to value }
}
