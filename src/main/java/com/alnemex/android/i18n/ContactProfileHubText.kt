/*
 * Picks the contact profile hub copy for an app language, using the device locale when the
 * language has no code and English when no copy matches. A lazily built map holds one
 * ContactProfileHubCopy per locale id. Each copy is the English list with that locale's overrides
 * laid over it, checked by locale() before it is stored. A wrong count or a blank value therefore
 * throws on the first read of the map.
 */
package com.alnemex.android.i18n

import java.util.Locale

/**
 * Localized copy for the contact profile hub. Covers the copy lookup by language, the
 * supported language codes and fixture keys, and the validation that builds a localized
 * copy from a list of values.
 */
object ContactProfileHubText {
    private const val ENGLISH = "en"
    private const val SIMPLIFIED_CHINESE = "zh-Hans"
    private const val TRADITIONAL_CHINESE = "zh-Hant"

    fun copy(
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag()
    ): ContactProfileHubCopy {
        // A null language code means following the device, so the default locale tag is normalized
        // instead.
        val normalized = AlneMexTextExtraTranslations.normalizeCode(
            language.code ?: systemLanguageTag
        )
        // Region-style Chinese tags are mapped onto the script ids used as map keys: zh-CN selects
        // zh-Hans and zh-TW selects zh-Hant. Every other normalized code is looked up as it
        // stands.
        val key = when (normalized) {
            "zh-CN" -> SIMPLIFIED_CHINESE
            "zh-TW" -> TRADITIONAL_CHINESE
            else -> normalized
        }
        // A code with no entry, such as one outside the locale list, reads English. getValue does
        // not throw here because ENGLISH is one of the ids in that list.
        return copies[key] ?: copies.getValue(ENGLISH)
    }

    val supportedLanguageCodes: Set<String>
        get() = copies.keys

    /**
     * Fixture ids come out in key declaration order, the same order the value lists use.
     */
    val fixtureKeys: List<String>
        get() = ContactProfileHubTextKey.entries.map(ContactProfileHubTextKey::fixtureId)

    private fun locale(
        id: String,
        values: List<String>
    ): ContactProfileHubCopy {
        // zip stops at the shorter list, so without this check a list one value short would leave
        // the last key with no text instead of failing.
        require(values.size == ContactProfileHubTextKey.entries.size) {
            "$id has ${values.size} profile-hub values instead of ${ContactProfileHubTextKey.entries.size}."
        }
        // Whitespace-only text counts as blank and is rejected like an empty string.
        require(values.all(String::isNotBlank)) { "$id contains a blank profile-hub value." }
        return ContactProfileHubCopy(
            id,
            ContactProfileHubTextKey.entries.zip(values).toMap()
        )
    }

    /**
     * Every locale that ContactProfileHubCopyV2Overrides lists: the English base text with that
     * locale's overrides laid over it, so keys without an override read in English.
     */
    private val copies: Map<String, ContactProfileHubCopy> by lazy {
        // englishValues is declared below, but it is already set when this block first runs,
        // because a lazy block only runs on the first read of copies.
        val base = ContactProfileHubTextKey.entries.zip(englishValues).toMap()
        listOf(
            "ar", "cs", "de", "el", ENGLISH, "es", "fr", "hi", "it", "ja", "ko", "nl", "pl", "pt-BR", "pt-PT",
            "ru", "sk", "tr", SIMPLIFIED_CHINESE, TRADITIONAL_CHINESE,
        ).associateWith { id ->
            val values = ContactProfileHubCopyV2Overrides.apply(id, base)
            // Reading the values in key declaration order lets zip in locale() pair each value
            // with its own key. A key missing from the map returned by apply makes getValue throw
            // NoSuchElementException.
            locale(id, ContactProfileHubTextKey.entries.map(values::getValue))
        }
    }

    // English text in ContactProfileHubTextKey declaration order.
    private val englishValues = listOf(
        "Edit profile", "Change profile picture", "Name", "Shown to your contacts.", "Cancel", "Save",
        "Choose emoji", "Choose photo", "Remove picture", "Please enter a name.", "The name is too long.",
        "Saving...", "Edit profile", "Receive KAS", "Scan QR code", "Point the camera at a QR code.",
        "Contacts", "Connect with people you know.", "Identity:", "Is your contact already on AlneMex?",
        "Already on AlneMex", "Share a QR code or link.", "Not on AlneMex yet", "Send a personal invitation.",
        "More options", "Add by address", "Enter a Kaspa address or KNS domain.", "Connect", "DIRECT",
        "VALID 15 MIN.", "Connect directly", "Your contact scans the QR code or opens the link.", "QR code",
        "Share link", "Show QR code for direct connection", "Share link for direct connection", "FOR LATER",
        "AT A DISTANCE", "FOR SHARING", "Contact request", "Share the code or link. Your contact sends a request.",
        "QR code", "Share link", "Show QR code for contact requests", "Share link for contact requests",
        "This contact feature is not available.", "Preparing...", "The link could not be created.",
        "Personal invitation", "Invite as %s", "AlneMex connects you when your contact accepts.",
        "Create invitation", "Personal invitations are not available.", "Recommend AlneMex",
        "Share AlneMex without creating a contact.", "Recommend", "ADDRESS",
        "Add a contact by Kaspa address or KNS domain.", "Address or KNS domain", "Scan QR code", "Check",
        "Checking address...", "Save contact", "Saving contact...", "Address found: %s",
        "The address is invalid.", "Contact saved.", "Close", "Add contact",
        "Enter a Kaspa address, KNS domain or QR code.", "Address or KNS domain", "Check address",
        "Scan QR code", "Send contact request", "Save contact",
    )
}
