/*
 * Loads the direct-invite management copy for every supported locale from a bundled JSON asset
 * once, checks it against fixed locale and key lists, and returns one locale's copy per call.
 * copy() drives the lazy load through a volatile, lock-guarded cache and then picks the entry for
 * the app or system language, falling back to English. load() turns any mismatch into null, so a
 * partial map is never cached.
 */
package com.alnemex.android.i18n

import android.content.Context
import org.json.JSONObject
import java.io.InputStream
import java.util.Locale

object ContactGrowthDirectInviteManagementText {
    private const val assetName = "contact-growth-direct-invite-management-copy-v1.json"
    private const val contractId = "alnemex_contact_growth_direct_invite_management_copy"
    /**
     * Must equal the asset's locale_ids array element by element, order included, and the key set
     * of its locales object exactly; an extra, missing or reordered locale rejects the asset.
     */
    private val localeIds = listOf(
        "ar",
        "cs",
        "de",
        "el",
        "en",
        "es",
        "fr",
        "hi",
        "it",
        "ja",
        "ko",
        "nl",
        "pl",
        "pt-BR",
        "pt-PT",
        "ru",
        "sk",
        "tr",
        "zh-Hans",
        "zh-Hant",
    )
    /**
     * The asset's keys array must list these 14 keys in this order, and each locale must map
     * exactly this set to non-blank strings.
     */
    internal val keys = listOf(
        "growth_direct_invite_management_help",
        "growth_direct_invite_recipient_label",
        "growth_direct_invite_recipient_privacy",
        "growth_direct_invite_previous_invite",
        "growth_direct_invite_empty_active",
        "growth_direct_invite_empty_history",
        "growth_direct_invite_revoke_all",
        "growth_direct_invite_revoke_all_confirm",
        "growth_direct_invite_revoke_all_progress",
        "growth_direct_invite_revoke_all_result",
        "growth_direct_invite_status_claimed",
        "growth_direct_invite_copied",
        "growth_direct_invite_refresh_failed",
        "growth_direct_invite_new",
    )

    /**
     * Stays null until a load succeeds; a failed load leaves it null, so the next call tries
     * again.
     */
    @Volatile
    private var cached: Map<String, ContactGrowthDirectInviteManagementCopy>? = null

    fun copy(
        context: Context,
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag(),
    ): ContactGrowthDirectInviteManagementCopy? {
        // The second read inside synchronized stops two first callers from both loading the asset.
        val values = cached ?: synchronized(this) {
            cached ?: load(context.applicationContext)?.also { cached = it }
        } ?: return null
        // A null app language code falls back to the system tag. If the normalized code is not one
        // of the 20 locale ids, the English copy is returned. Since a successful load requires
        // "en", null comes back only when loading failed.
        return values[AlneMexTextExtraTranslations.normalizeCode(language.code ?: systemLanguageTag)]
            ?: values["en"]
    }

    /**
     * Any exception, from a missing asset, malformed JSON, a missing field or a failed require,
     * becomes null.
     */
    private fun load(context: Context): Map<String, ContactGrowthDirectInviteManagementCopy>? = runCatching {
        val root = JSONObject(context.assets.open(assetName).use(InputStream::readBytes).toString(Charsets.UTF_8))
        // optInt yields 0 for an absent field, so a missing version also fails here.
        require(root.optInt("schema_version") == 1)
        require(root.optString("contract_id") == contractId)
        require(root.optInt("copy_version") == 1)
        require(root.optString("fallback_locale") == "en")
        require(root.getJSONArray("locale_ids").strings() == localeIds)
        require(root.getJSONArray("rtl_locale_ids").strings() == listOf("ar"))
        require(root.getJSONArray("keys").strings() == keys)
        val locales = root.getJSONObject("locales")
        require(locales.keys().asSequence().toSet() == localeIds.toSet())
        // Insertion order follows localeIds.
        val result = linkedMapOf<String, ContactGrowthDirectInviteManagementCopy>()
        localeIds.forEach { locale ->
            val values = locales.getJSONObject(locale)
            require(values.keys().asSequence().toSet() == keys.toSet())
            result[locale] = ContactGrowthDirectInviteManagementCopy.create(
                locale,
                keys.associateWith { key -> values.getString(key).also { require(it.isNotBlank()) } },
            )
        }
        result
    }.getOrNull()

    private fun org.json.JSONArray.strings(): List<String> =
        (0 until length()).map { getString(it) }
}
