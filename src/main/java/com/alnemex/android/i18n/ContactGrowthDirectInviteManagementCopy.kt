/*
 * Holds the localized texts for managing direct invites, built and read the same way as the invite
 * copy. create copies the map, each property reads its key on demand, and a missing key throws on
 * read. revokeAllResult adds one formatted message that inserts three counts into a stored
 * template.
 */
package com.alnemex.android.i18n

import java.util.Locale

class ContactGrowthDirectInviteManagementCopy private constructor(
    val localeId: String,
    private val values: Map<String, String>,
) {
    val help: String get() = value("growth_direct_invite_management_help")
    val recipientLabel: String get() = value("growth_direct_invite_recipient_label")
    val recipientPrivacy: String get() = value("growth_direct_invite_recipient_privacy")
    val previousInvite: String get() = value("growth_direct_invite_previous_invite")
    val emptyActive: String get() = value("growth_direct_invite_empty_active")
    val emptyHistory: String get() = value("growth_direct_invite_empty_history")
    val revokeAll: String get() = value("growth_direct_invite_revoke_all")
    val revokeAllConfirm: String get() = value("growth_direct_invite_revoke_all_confirm")
    val revokeAllProgress: String get() = value("growth_direct_invite_revoke_all_progress")
    val statusClaimed: String get() = value("growth_direct_invite_status_claimed")
    val copied: String get() = value("growth_direct_invite_copied")
    val refreshFailed: String get() = value("growth_direct_invite_refresh_failed")
    val newInvite: String get() = value("growth_direct_invite_new")
    val isRtl: Boolean get() = localeId == "ar"

    /**
     * Formats with the locale parsed from localeId and passes the counts in the order revoked,
     * total, attention, so the template's positional placeholders must follow that order. For
     * example, revokeAllResult(3, 5, 2) fills the first placeholder with 3, the second with 5 and
     * the third with 2. A template that asks for a fourth argument makes String.format throw.
     */
    fun revokeAllResult(
        revoked: Int,
        total: Int,
        attention: Int,
    ): String = String.format(
        Locale.forLanguageTag(localeId),
        value("growth_direct_invite_revoke_all_result"),
        revoked,
        total,
        attention,
    )

    private fun value(key: String): String = requireNotNull(values[key])

    companion object {
        internal fun create(localeId: String, values: Map<String, String>) =
            ContactGrowthDirectInviteManagementCopy(localeId, values.toMap())
    }
}
