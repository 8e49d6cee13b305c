/*
 * Lays out the composer's four tagged children in one of two arrangements, chosen by reading the
 * shared expanded state during measurement. The leading actions, trailing actions and counter are
 * measured first using only the incoming maximums. The editor is then measured against the space
 * they leave. When expanded, the editor spans the full width at the top and the three controls
 * share a row pinned to the bottom. Otherwise everything sits in one vertically centred row, and
 * the counter appears only for a non-empty draft. Because expanded.value is read inside measure,
 * changing it re-runs measurement without building a new policy.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.unit.Constraints

internal class AdaptiveComposerMeasurePolicy(
    private val gapPx: Int,
    private val oneLineHeightPx: Int,
    private val draft: String,
    private val expanded: MutableState<Boolean>,
    private val actionGapPx: Int,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Every child must carry an AdaptiveComposerLayoutId. Any other layoutId fails the cast,
        // and a missing slot fails the checkNotNull calls below.
        val measured = measurables.associateBy { it.layoutId as AdaptiveComposerLayoutId }
        // Only the maximums are copied, so the minimums drop to zero and the controls measure at
        // their natural size.
        val availableConstraints = Constraints(
            maxWidth = constraints.maxWidth,
            maxHeight = constraints.maxHeight,
        )
        val leadingPlaceable = checkNotNull(measured[AdaptiveComposerLayoutId.Leading])
            .measure(availableConstraints)
        val trailingPlaceable = checkNotNull(measured[AdaptiveComposerLayoutId.Trailing])
            .measure(availableConstraints)
        val counterPlaceable = checkNotNull(measured[AdaptiveComposerLayoutId.Counter])
            .measure(availableConstraints)
        val editorMeasurable = checkNotNull(measured[AdaptiveComposerLayoutId.Editor])

        // Expanded: the editor takes the full width on top, the actions and counter sit in a row below it.
        if (expanded.value) {
            // The controls row is as tall as its tallest member.
            val rightControlsHeight = maxOf(
                leadingPlaceable.height,
                trailingPlaceable.height,
                counterPlaceable.height,
            )
            // This is the space left for the editor after the controls row and one gap, never less
            // than one line. Example: max height 182, controls 40 and gap 4 leave 138.
            val editorMaximumHeight = (
                constraints.maxHeight - rightControlsHeight - gapPx
                )
                .coerceAtLeast(oneLineHeightPx)
            // The editor is forced to full width. Its minimum is one line, so it grows with its
            // text up to editorMaximumHeight.
            val editorPlaceable = editorMeasurable.measure(
                Constraints(
                    minWidth = constraints.maxWidth,
                    maxWidth = constraints.maxWidth,
                    minHeight = oneLineHeightPx.coerceAtMost(editorMaximumHeight),
                    maxHeight = editorMaximumHeight,
                ),
            )
            val composerHeight = (
                editorPlaceable.height + gapPx + rightControlsHeight
                )
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // Pins the controls row to the bottom edge of the composer.
            val rightControlsTop = (composerHeight - rightControlsHeight).coerceAtLeast(0)
            return layout(constraints.maxWidth, composerHeight) {
                editorPlaceable.placeRelative(x = 0, y = 0)
                leadingPlaceable.placeRelative(
                    x = 0,
                    y = rightControlsTop +
                        (rightControlsHeight - leadingPlaceable.height) / 2,
                )
                // Trailing actions are right-aligned, and x is clamped to 0 when they are wider
                // than the composer.
                trailingPlaceable.placeRelative(
                    x = (constraints.maxWidth - trailingPlaceable.width).coerceAtLeast(0),
                    y = rightControlsTop +
                        (rightControlsHeight - trailingPlaceable.height) / 2,
                )
                // The counter is right-aligned within the slot between the two action groups, but
                // never placed left of the slot's start. Example: width 300, leading 80, trailing
                // 48 and gap 4 give a slot from 84 to 248, so a 40-wide counter sits at x 208.
                val controlsSlotStart = leadingPlaceable.width + actionGapPx
                val controlsSlotEnd = (
                    constraints.maxWidth - trailingPlaceable.width - actionGapPx
                    ).coerceAtLeast(controlsSlotStart)
                counterPlaceable.placeRelative(
                    x = (controlsSlotEnd - counterPlaceable.width)
                        .coerceAtLeast(controlsSlotStart),
                    y = rightControlsTop +
                        (rightControlsHeight - counterPlaceable.height) / 2,
                )
            }
        }

        // Compact: leading actions, one-line editor, optional counter and trailing actions in a single row.
        val showCounter = draft.isNotEmpty()
        // The editor gets whatever width the helper leaves after the controls and gaps, counting
        // the counter only when it shows.
        val editorWidth = adaptiveComposerCompactEditorWidth(
            totalWidth = constraints.maxWidth,
            leadingWidth = leadingPlaceable.width,
            trailingWidth = trailingPlaceable.width,
            counterWidth = counterPlaceable.width,
            showCounter = showCounter,
            gapWidth = gapPx,
        )
        // The fixed size holds the compact editor at exactly one line height, so wrapped text
        // overflows and reports more than one line.
        val editorPlaceable = editorMeasurable.measure(
            Constraints.fixed(
                width = editorWidth,
                height = oneLineHeightPx.coerceAtMost(constraints.maxHeight),
            ),
        )
        // The counter's height is left out of this maximum. The counter is centred in the row like
        // the other children.
        val composerHeight = maxOf(
            oneLineHeightPx,
            leadingPlaceable.height,
            trailingPlaceable.height,
        ).coerceIn(constraints.minHeight, constraints.maxHeight)
        return layout(constraints.maxWidth, composerHeight) {
            leadingPlaceable.placeRelative(
                x = 0,
                y = (composerHeight - leadingPlaceable.height) / 2,
            )
            // Children run leading, gap, editor, gap, counter. With the helper's width, the
            // counter's right edge lands one gap before the trailing actions.
            val editorX = leadingPlaceable.width + gapPx
            editorPlaceable.placeRelative(
                x = editorX,
                y = (composerHeight - editorPlaceable.height) / 2,
            )
            if (showCounter) {
                counterPlaceable.placeRelative(
                    x = editorX + editorPlaceable.width + gapPx,
                    y = (composerHeight - counterPlaceable.height) / 2,
                )
            }
            // Trailing actions hug the right edge, and x is clamped to 0 when they are wider than
            // the composer.
            trailingPlaceable.placeRelative(
                x = (constraints.maxWidth - trailingPlaceable.width).coerceAtLeast(0),
                y = (composerHeight - trailingPlaceable.height) / 2,
            )
        }
    }
}
