/*
 * Holds one locale's strings for the general invite prompt and its share flow.
 */
package com.alnemex.android.i18n

data class ContactGrowthGeneralInviteCopy(
    val localeId: String,
    val welcomeTitle: String,
    val recommendationTitle: String,
    val body: String,
    val shareAction: String,
    val chooserTitle: String,
    val dismiss: String,
    val shareBody: String,
    val menuSummary: String,
    val startAction: String,
    val shareUnavailable: String,
) {
    /**
     * True only when localeId is exactly "ar".
     */
    val isRtl: Boolean
        get() = localeId == "ar"
}
