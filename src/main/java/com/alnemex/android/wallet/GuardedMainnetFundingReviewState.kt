/*
 * Keeps the guarded mainnet funding review as an immutable value. Each step returns a new copy, or
 * this same instance when the move is not allowed in the current stage. The stages run Review,
 * then Confirmation, then Complete, and Confirmation can also go back to Review.
 */
package com.alnemex.android.wallet

/**
 * Stage of the funding review and the acknowledgements ticked so far. Review advances only once
 * every acknowledgement is ticked.
 */
data class GuardedMainnetFundingReviewState(
    val stage: GuardedMainnetFundingReviewStage,
    val acknowledgements: Set<GuardedMainnetFundingAcknowledgement> = emptySet(),
) {
    /**
     * The check is true only when every acknowledgement entry is in the set.
     */
    val canAdvance: Boolean
        get() = acknowledgements.containsAll(GuardedMainnetFundingAcknowledgement.entries)

    fun withAcknowledgement(
        acknowledgement: GuardedMainnetFundingAcknowledgement,
        checked: Boolean,
    ): GuardedMainnetFundingReviewState =
        copy(acknowledgements = if (checked) acknowledgements + acknowledgement else acknowledgements - acknowledgement)

    fun advanceToConfirmation(): GuardedMainnetFundingReviewState =
        if (stage == GuardedMainnetFundingReviewStage.Review && canAdvance) {
            copy(stage = GuardedMainnetFundingReviewStage.Confirmation)
        } else {
            // From any other stage, or with an acknowledgement missing, the state stays the same
            // object.
            this
        }

    fun returnToReview(): GuardedMainnetFundingReviewState =
        if (stage == GuardedMainnetFundingReviewStage.Confirmation) {
            copy(stage = GuardedMainnetFundingReviewStage.Review)
        } else {
            // Only Confirmation can go back; the acknowledgements are kept.
            this
        }

    fun completeReview(): GuardedMainnetFundingReviewState =
        if (stage == GuardedMainnetFundingReviewStage.Confirmation) {
            copy(stage = GuardedMainnetFundingReviewStage.Complete)
        } else {
            // Complete is reached only from Confirmation, so Review cannot skip straight to it.
            this
        }
}
