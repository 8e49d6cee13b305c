/*
 * Holds one locale's strings for a pending invite's prompts, actions and status messages. It also
 * offers a right-to-left check and a flat list of all its texts.
 */
package com.alnemex.android.i18n

data class ContactGrowthPendingInviteCopy(
    val localeId: String,
    val title: String,
    val body: String,
    val setupTitle: String,
    val setupBody: String,
    val detailsTitle: String,
    val detailsBody: String,
    val connect: String,
    val decline: String,
    val later: String,
    val retry: String,
    val expired: String,
    val revoked: String,
    val consumed: String,
    val unknown: String,
    val transient: String,
    val consent: String,
) {
    /**
     * Exact match only, so "ar-EG" or "AR" gives false.
     */
    val isRtl: Boolean
        get() = localeId == "ar"

    /**
     * Returns the sixteen texts in declaration order, leaving out localeId.
     */
    fun values(): List<String> = listOf(
        title,
        body,
        setupTitle,
        setupBody,
        detailsTitle,
        detailsBody,
        connect,
        decline,
        later,
        retry,
        expired,
        revoked,
        consumed,
        unknown,
        transient,
        consent,
    )
}
