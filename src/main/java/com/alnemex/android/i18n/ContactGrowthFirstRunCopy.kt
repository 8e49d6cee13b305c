/*
 * Holds one locale's full set of user-facing strings for the first-run, identity setup,
 * empty-state and invite/share actions. Layout direction is derived from the locale id alone. A
 * flat listing of every text field lets callers handle them all without naming each one.
 */
package com.alnemex.android.i18n

data class ContactGrowthFirstRunCopy(
    val localeId: String,
    val loadingIdentity: String,
    val firstRunTitle: String,
    val firstRunBody: String,
    val firstRunNoPhone: String,
    val firstRunNoEmail: String,
    val firstRunEncrypted: String,
    val firstRunStart: String,
    val firstRunRestore: String,
    val firstRunPrivacy: String,
    val identityCreateTitle: String,
    val identityCreateBody: String,
    val identityCreateAction: String,
    val identityRestoreAction: String,
    val identityBackupTitle: String,
    val identityBackupBody: String,
    val identityReadyTitle: String,
    val identityReadyBody: String,
    val identityReadyCheckInvite: String,
    val identityReadyExplore: String,
    val emptyTitle: String,
    val emptyBody: String,
    val actionInviteFriend: String,
    val actionSharePublicContact: String,
    val actionRecommendAlneMex: String,
    val actionOpenLinkOrQr: String,
    val actionPrivacy: String,
    val consentNote: String
) {
    /**
     * Exact string match only: "ar" gives true, but "ar-EG" or "AR" gives false.
     */
    val isRtl: Boolean
        get() = localeId == "ar"

    /**
     * Returns the 27 text fields in declaration order, leaving out only localeId. A field added to
     * the constructor is missing here until it is listed by hand.
     */
    fun values(): List<String> = listOf(
        loadingIdentity, firstRunTitle, firstRunBody, firstRunNoPhone, firstRunNoEmail, firstRunEncrypted,
        firstRunStart, firstRunRestore, firstRunPrivacy, identityCreateTitle, identityCreateBody,
        identityCreateAction, identityRestoreAction, identityBackupTitle, identityBackupBody,
        identityReadyTitle, identityReadyBody, identityReadyCheckInvite, identityReadyExplore,
        emptyTitle, emptyBody, actionInviteFriend, actionSharePublicContact, actionRecommendAlneMex,
        actionOpenLinkOrQr, actionPrivacy, consentNote
    )
}
