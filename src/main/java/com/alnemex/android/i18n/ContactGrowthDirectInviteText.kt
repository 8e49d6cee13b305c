/*
 * Reads the direct-invite copy for all supported locales from a bundled JSON asset, checks it
 * against fixed locale and key lists, and hands back the copy for one language. The first copy()
 * call loads the asset under a lock and stores the full map in a volatile field. Later calls read
 * that field without locking. A failed check makes load() return null, which copy() passes on. The
 * cache then stays empty, so a later call retries.
 */
package com.alnemex.android.i18n

import android.content.Context
import org.json.JSONObject
import java.io.InputStream
import java.util.Locale

object ContactGrowthDirectInviteText {
    private const val assetName = "contact-growth-direct-invite-copy-v1.json"
    private const val contractId = "alnemex_contact_growth_direct_invite_copy"
    /**
     * Compared as an ordered list against locale_ids and as a set against the keys of the locales
     * object. An extra, missing or reordered locale therefore rejects the whole asset.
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
     * The asset's keys array must list these 34 keys in this order. Every locale object must hold
     * exactly this set, each key mapped to a non-blank string.
     */
    internal val keys =
        listOf(
            "growth_direct_invite_sender_title",
            "growth_direct_invite_sender_body",
            "growth_direct_invite_sender_disclosure_title",
            "growth_direct_invite_sender_disclosure_body",
            "growth_direct_invite_display_name_label",
            "growth_direct_invite_display_name_privacy",
            "growth_direct_invite_create",
            "growth_direct_invite_creating",
            "growth_direct_invite_share",
            "growth_direct_invite_share_body",
            "growth_direct_invite_share_chooser_title",
            "growth_direct_invite_active_title",
            "growth_direct_invite_active_expires",
            "growth_direct_invite_revoke",
            "growth_direct_invite_revoking",
            "growth_direct_invite_revoked",
            "growth_direct_invite_sender_recovery",
            "growth_direct_invite_quota",
            "growth_direct_invite_rate_limited",
            "growth_direct_invite_share_unavailable",
            "growth_direct_invite_verified_title",
            "growth_direct_invite_verified_owner",
            "growth_direct_invite_connect_disclosure_title",
            "growth_direct_invite_connect_disclosure_body",
            "growth_direct_invite_connect_identity",
            "growth_direct_invite_connect_no_message",
            "growth_direct_invite_connecting",
            "growth_direct_invite_insufficient_funds",
            "growth_direct_invite_handoff_pending",
            "growth_direct_invite_connected",
            "growth_direct_invite_open_chat",
            "growth_direct_invite_security_error",
            "growth_direct_invite_receipt_retry",
            "growth_direct_invite_gate_paused",
        )

    /**
     * Null before the first successful load and after every failed one.
     */
    @Volatile
    private var cached: Map<String, ContactGrowthDirectInviteCopy>? = null

    fun copy(
        context: Context,
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag(),
    ): ContactGrowthDirectInviteCopy? {
        // Double-checked locking: the unlocked read serves the common case, and the read repeated
        // inside synchronized keeps concurrent first callers from loading twice. Loading goes
        // through the application context, and only locale ids and strings reach the built copies.
        val values = cached ?: synchronized(this) {
            cached ?: load(context.applicationContext)?.also { cached = it }
        } ?: return null
        // Example: with a null language code and a system tag whose normalized code has no entry,
        // the "en" copy is returned. "en" must be present for a load to succeed, so the result is
        // null only when loading failed.
        return values[AlneMexTextExtraTranslations.normalizeCode(language.code ?: systemLanguageTag)]
            ?: values["en"]
    }

    /**
     * runCatching turns every failure into a null result. That includes an unreadable asset, bad
     * JSON, a missing field and each failed require.
     */
    private fun load(context: Context): Map<String, ContactGrowthDirectInviteCopy>? = runCatching {
        val root = JSONObject(context.assets.open(assetName).use(InputStream::readBytes).toString(Charsets.UTF_8))
        // optInt gives 0 when the field is absent, so a missing version fails the check just like
        // a wrong one.
        require(root.optInt("schema_version") == 1)
        require(root.optString("contract_id") == contractId)
        require(root.optInt("copy_version") == 1)
        // The fallback locale and the right-to-left list are only verified, not stored. The asset
        // must name "en" and exactly ["ar"].
        require(root.optString("fallback_locale") == "en")
        require(root.getJSONArray("locale_ids").strings() == localeIds)
        require(root.getJSONArray("rtl_locale_ids").strings() == listOf("ar"))
        require(root.getJSONArray("keys").strings() == keys)
        val locales = root.getJSONObject("locales")
        require(locales.keys().asSequence().toSet() == localeIds.toSet())
        // associateWith keeps localeIds order in the resulting map. One bad locale aborts the
        // whole load rather than being skipped.
        localeIds.associateWith { localeId ->
            val values = locales.getJSONObject(localeId)
            require(values.keys().asSequence().toSet() == keys.toSet())
            // Blank strings are rejected per key, so a locale with an empty entry fails the load
            // like a missing key.
            ContactGrowthDirectInviteCopy.create(localeId, keys.associateWith { key -> values.getString(key).also { require(it.isNotBlank()) } })
        }
    }.getOrNull()

    /**
     * Reads the array element by element, so the comparisons above check both content and order.
     */
    private fun org.json.JSONArray.strings(): List<String> =
        (0 until length()).map { getString(it) }
}
