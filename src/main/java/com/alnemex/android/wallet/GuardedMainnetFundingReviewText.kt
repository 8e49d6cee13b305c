/*
 * Holds resource key names for the guarded funding review, confirmation and completion screens as
 * compile-time constants. It also gathers all twenty-one of them, in declaration order, in keys.
 */
package com.alnemex.android.wallet

object GuardedMainnetFundingReviewText {
    const val ReviewTitle = "wallet_guarded_funding_review_title"
    const val ReviewIntro = "wallet_guarded_funding_review_intro"
    const val RiskTitle = "wallet_guarded_funding_risk_title"
    const val RiskBody = "wallet_guarded_funding_risk_body"
    const val ProtectionLabel = "wallet_guarded_funding_protection_label"
    const val TotalLabel = "wallet_guarded_funding_total_label"
    const val RecipientLabel = "wallet_guarded_funding_recipient_label"
    const val PrivacyBody = "wallet_guarded_funding_privacy_body"
    /**
     * The three acknowledgement keys cover destination, timing and privacy; each is a separate
     * constant so each can be looked up on its own.
     */
    const val AcknowledgeDestination = "wallet_guarded_funding_ack_destination"
    const val AcknowledgeTiming = "wallet_guarded_funding_ack_timing"
    const val AcknowledgePrivacy = "wallet_guarded_funding_ack_privacy"
    const val ReviewAction = "wallet_guarded_funding_review_action"
    /**
     * Keys from here through ConfirmAction belong to the confirmation step, and the Complete keys
     * that follow belong to the final step.
     */
    const val ConfirmTitle = "wallet_guarded_funding_confirm_title"
    const val ConfirmBody = "wallet_guarded_funding_confirm_body"
    const val AuthenticationNotice = "wallet_guarded_funding_auth_notice"
    const val ConfirmAction = "wallet_guarded_funding_confirm_action"
    const val NotAuthorization = "wallet_guarded_funding_not_authorization"
    const val CompleteTitle = "wallet_guarded_funding_complete_title"
    const val CompleteBody = "wallet_guarded_funding_complete_body"
    const val CloseAction = "wallet_guarded_funding_close_action"
    const val PreviewBadge = "wallet_guarded_funding_preview_badge"

    /**
     * Written out by hand, so a new constant is absent from this list until it is added here as
     * well.
     */
    val keys: List<String> = listOf(
        ReviewTitle, ReviewIntro, RiskTitle, RiskBody, ProtectionLabel, TotalLabel,
        RecipientLabel, PrivacyBody, AcknowledgeDestination, AcknowledgeTiming,
        AcknowledgePrivacy, ReviewAction, ConfirmTitle, ConfirmBody, AuthenticationNotice,
        ConfirmAction, NotAuthorization, CompleteTitle, CompleteBody, CloseAction,
        PreviewBadge,
    )
}
