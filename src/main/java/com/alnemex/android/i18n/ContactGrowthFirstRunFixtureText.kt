/*
 * Loads the first-run text for all supported locales from one bundled JSON asset, checks that the
 * asset matches the expected contract exactly, and hands out the ContactGrowthFirstRunFixtureCopy
 * for the app's language. copy() is the entry point: on first use it calls load() under a lock and
 * keeps the resulting per-locale map in a volatile cache for later calls. load() checks version
 * fields, locale and key lists and key scopes before building any copy, and any failure becomes a
 * null result.
 */
package com.alnemex.android.i18n

import android.content.Context
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ContactGrowthFirstRunFixtureText {
    private const val contractId = "alnemex_contact_growth_first_run_copy"
    private const val assetName = "contact-growth-first-run-copy-v1.json"

    /**
     * The 20 locale ids the asset must list in exactly this order; they are also the keys of the
     * cached map.
     */
    internal val localeIds = listOf(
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
     * All 55 keys every locale must contain, in the order the asset's keys array must use; the
     * copy properties read a subset of these.
     */
    internal val keys = listOf(
        "growth_loading_identity",
        "growth_first_run_title",
        "growth_first_run_body",
        "growth_first_run_no_phone",
        "growth_first_run_no_email",
        "growth_first_run_encrypted",
        "growth_first_run_start",
        "growth_first_run_restore",
        "growth_first_run_privacy",
        "growth_identity_create_title",
        "growth_identity_create_body",
        "growth_identity_create_action",
        "growth_identity_restore_action",
        "growth_identity_restore_title",
        "growth_identity_restore_wallet_seed_action",
        "growth_identity_restore_alnemex_backup_action",
        "growth_identity_restore_back_action",
        "growth_identity_backup_title",
        "growth_identity_backup_body",
        "growth_identity_quick_create_backup_action",
        "growth_identity_quick_advanced_action",
        "growth_identity_quick_assurance_no_phone",
        "growth_identity_quick_assurance_no_email",
        "growth_identity_quick_assurance_no_profile",
        "growth_identity_quick_cloud_note",
        "growth_identity_quick_progress_create",
        "growth_identity_quick_progress_prepare",
        "growth_identity_quick_progress_write",
        "growth_identity_quick_progress_finish",
        "growth_identity_quick_progress_complete",
        "growth_identity_quick_retry",
        "growth_identity_quick_backup_unavailable",
        "growth_identity_quick_backup_failed",
        "growth_identity_quick_identity_failed",
        "growth_identity_quick_advanced_title",
        "growth_identity_quick_backup_password",
        "growth_identity_quick_backup_password_confirm",
        "growth_identity_quick_backup_password_hint",
        "growth_identity_quick_backup_password_mismatch",
        "growth_identity_quick_backup_destination",
        "growth_identity_quick_backup_destination_default",
        "growth_identity_quick_backup_change_destination",
        "growth_identity_quick_backup_storage_permission",
        "growth_identity_ready_title",
        "growth_identity_ready_body",
        "growth_identity_ready_check_invite",
        "growth_identity_ready_explore",
        "growth_empty_title",
        "growth_empty_body",
        "growth_action_invite_friend",
        "growth_action_share_public_contact",
        "growth_action_recommend_alnemex",
        "growth_action_open_link_qr",
        "growth_action_privacy",
        "growth_consent_note",
    )

    /**
     * The shared, iOS and Android lists must equal the asset's key_scopes arrays in order;
     * together they cover 29 of the 55 keys, so some keys belong to no scope.
     */
    internal val sharedKeys = listOf(
        "growth_identity_restore_action",
        "growth_identity_restore_title",
        "growth_identity_restore_wallet_seed_action",
        "growth_identity_restore_alnemex_backup_action",
        "growth_identity_restore_back_action",
        "growth_identity_quick_create_backup_action",
        "growth_identity_quick_advanced_action",
        "growth_identity_quick_assurance_no_phone",
        "growth_identity_quick_assurance_no_email",
        "growth_identity_quick_assurance_no_profile",
        "growth_identity_quick_progress_create",
        "growth_identity_quick_progress_prepare",
        "growth_identity_quick_progress_write",
        "growth_identity_quick_progress_finish",
        "growth_identity_quick_progress_complete",
        "growth_identity_quick_retry",
        "growth_identity_quick_backup_failed",
        "growth_identity_quick_identity_failed",
        "growth_identity_quick_advanced_title",
    )

    internal val iosKeys = listOf(
        "growth_identity_quick_cloud_note",
        "growth_identity_quick_backup_unavailable",
    )

    internal val androidKeys = listOf(
        "growth_identity_quick_backup_password",
        "growth_identity_quick_backup_password_confirm",
        "growth_identity_quick_backup_password_hint",
        "growth_identity_quick_backup_password_mismatch",
        "growth_identity_quick_backup_destination",
        "growth_identity_quick_backup_destination_default",
        "growth_identity_quick_backup_change_destination",
        "growth_identity_quick_backup_storage_permission",
    )

    /**
     * Volatile so a map stored by one thread is seen by others reading it outside the lock; it
     * stays null while loading fails.
     */
    @Volatile
    private var cached: Map<String, ContactGrowthFirstRunFixtureCopy>? = null

    fun copy(
        context: Context,
        language: AlneMexAppLanguage,
        systemLanguageTag: String = Locale.getDefault().toLanguageTag(),
    ): ContactGrowthFirstRunFixtureCopy? {
        // The second read inside synchronized keeps concurrent first calls from loading twice, and
        // a failed load isn't stored, so each later call retries reading the asset.
        val snapshot = cached ?: synchronized(this) {
            cached ?: load(context.applicationContext)?.also { cached = it }
        } ?: return null
        // The app language code is used, falling back to the system tag only when the code is
        // null; a normalized id not among localeIds gets the en copy.
        return snapshot[
            AlneMexTextExtraTranslations.normalizeCode(language.code ?: systemLanguageTag)
        ] ?: snapshot["en"]
    }

    private fun load(
        context: Context,
    ): Map<String, ContactGrowthFirstRunFixtureCopy>? = runCatching {
        // Reads the whole asset as UTF-8; a missing asset or malformed JSON throws, and
        // runCatching turns that into null.
        val root = JSONObject(
            context.assets.open(assetName).use { input ->
                input.readBytes().toString(StandardCharsets.UTF_8)
            },
        )

        // Each require throws IllegalArgumentException, so any contract mismatch rejects the whole
        // asset instead of loading part of it.
        require(root.optInt("schema_version") == 1)
        require(root.optString("contract_id") == contractId)
        require(root.optInt("copy_version") == 1)
        // List equality is order-sensitive, so the same ids in another order fail.
        require(root.getJSONArray("locale_ids").strings() == localeIds)
        require(root.getJSONArray("rtl_locale_ids").strings() == listOf("ar"))
        require(root.getJSONArray("keys").strings() == keys)

        val keyScopes = root.getJSONObject("key_scopes")
        // The scope object must have exactly these three names and no other scope.
        require(keyScopes.keys().asSequence().toSet() == setOf("shared", "ios", "android"))
        require(keyScopes.getJSONArray("shared").strings() == sharedKeys)
        require(keyScopes.getJSONArray("ios").strings() == iosKeys)
        require(keyScopes.getJSONArray("android").strings() == androidKeys)
        // The scoped key lists must not overlap.
        require((sharedKeys + iosKeys + androidKeys).distinct().size == sharedKeys.size + iosKeys.size + androidKeys.size)

        val localesObject = root.getJSONObject("locales")
        // Set equality allows any key order in the JSON object but rejects extra or absent
        // locales.
        require(localesObject.keys().asSequence().toSet() == localeIds.toSet())

        localeIds.associateWith { localeId ->
            val localeObject = localesObject.getJSONObject(localeId)
            // Each locale needs exactly the 55 keys with none extra, so getString below can't miss
            // a key.
            require(localeObject.keys().asSequence().toSet() == keys.toSet())
            ContactGrowthFirstRunFixtureCopy.create(
                localeId = localeId,
                values = keys.associateWith { key ->
                    val value = localeObject.getString(key)
                    // A blank string is rejected like a missing one, so every stored value
                    // contains a non-whitespace character.
                    require(value.isNotBlank())
                    value
                },
            )
        }
    }.getOrNull()

    /**
     * Reads elements as strings in index order, keeping array order for the comparisons above.
     */
    private fun JSONArray.strings(): List<String> = (0 until length()).map { index -> getString(index) }
}
