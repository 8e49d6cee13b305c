/*
 * Decides whether the two contact invite action buttons sit side by side or stack, using the
 * content width, the font scale and each label's measured single-line width. Side by side needs a
 * wide enough row, a modest font scale and both labels fitting within their half of the row.
 */
package com.alnemex.android.ui.wallet

internal object ContactInviteActionLayoutPolicy {
    const val buttonHorizontalContentPaddingDp = 12f
    const val actionGapDp = 8f
    private const val minimumSideBySideWidthDp = 312f
    private const val maximumSideBySideFontScale = 1.15f

    fun resolve(
        availableContentWidthDp: Float,
        fontScale: Float,
        firstSingleLineLabelWidthDp: Float,
        secondSingleLineLabelWidthDp: Float,
    ): ContactInviteActionLayout {
        // All four checks must pass. For example, at 312dp each label gets (312 − 8) / 2 − 24 =
        // 128dp, so a 130dp label forces Stacked.
        val canUseSideBySide =
                availableContentWidthDp >= minimumSideBySideWidthDp &&
                        fontScale <= maximumSideBySideFontScale &&
                        firstSingleLineLabelWidthDp <=
                                availableSingleLineLabelWidthDp(availableContentWidthDp) &&
                        secondSingleLineLabelWidthDp <=
                                availableSingleLineLabelWidthDp(availableContentWidthDp)
        return if (canUseSideBySide) ContactInviteActionLayout.SideBySide
        else ContactInviteActionLayout.Stacked
    }

    // Width left for one button's label: half of the row minus the gap, less the button's side padding.
    internal fun availableSingleLineLabelWidthDp(availableContentWidthDp: Float): Float =
            ((availableContentWidthDp - actionGapDp).coerceAtLeast(0f) / 2f -
                            (buttonHorizontalContentPaddingDp * 2f))
                    .coerceAtLeast(0f)
}
