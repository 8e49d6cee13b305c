/*
 * Renders a chat input box that switches between a compact single row and an expanded layout with
 * the editor above a row of controls. The composable builds four children tagged with
 * AdaptiveComposerLayoutId: leading actions, the editor with its placeholder, a character counter
 * and trailing actions. It hands them to AdaptiveComposerMeasurePolicy along with a shared
 * isExpanded state. The text field's layout callback passes the measured line count to
 * adaptiveComposerExpandedAfterLayout, and the measure policy reads the resulting flag back to
 * choose the arrangement. The top-level helpers hold the pure decisions: line limit, expansion
 * rule and compact editor width.
 */
package com.alnemex.android.ui.wallet

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexMintGlow

@Composable
fun AdaptiveChatComposerInput(
    draft: String,
    enabled: Boolean,
    placeholder: String,
    keyboardOptions: KeyboardOptions,
    keyboardActions: KeyboardActions,
    containerColor: Color,
    borderColor: Color,
    leadingActions: @Composable RowScope.() -> Unit,
    trailingActions: @Composable RowScope.() -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    textStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(color = Color.White),
    cursorColor: Color = AlneMexMintGlow,
    onDraftChange: (String) -> Unit,
) {
    val isLandscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    // Once the text reaches this many lines, BasicTextField stops growing and scrolls its content
    // instead.
    val maxEditorLines = adaptiveComposerMaxLines(isLandscape)
    // The text layout callback and the measure policy share this state, and it survives
    // recomposition. It is set back to false only when the draft is empty.
    val isExpanded = remember { mutableStateOf(false) }
    // The effect is keyed on emptiness rather than on the text, so it reruns only when the draft
    // flips between empty and non-empty. It collapses the editor as soon as the draft is cleared.
    LaunchedEffect(draft.isEmpty()) {
        if (draft.isEmpty()) isExpanded.value = false
    }
    val shape = RoundedCornerShape(18.dp)
    // Caps the whole composer's height at 142dp in landscape or 190dp in portrait, with 44dp as
    // the floor.
    val collapsedMinimumHeight = if (isLandscape) 142.dp else 190.dp
    val density = LocalDensity.current
    val gapPx = with(density) { 4.dp.roundToPx() }
    // The compact editor is fixed to this height, and it is the smallest height the expanded
    // editor gets.
    val oneLineHeightPx = with(density) { 36.dp.roundToPx() }
    val actionGapPx = with(density) { 4.dp.roundToPx() }
    val editorModifier = Modifier
        .fillMaxWidth()
        .then(
            if (focusRequester == null) {
                Modifier
            } else {
                Modifier.focusRequester(focusRequester)
            },
        )

    // Background and border are drawn on the rounded shape before clipping. The 4dp padding comes
    // last, so the children are measured inside that inset.
    Layout(
        modifier = modifier
            .heightIn(min = 44.dp, max = collapsedMinimumHeight)
            .background(containerColor, shape)
            .border(BorderStroke(1.dp, borderColor), shape)
            .clipToBounds()
            .padding(4.dp),
        content = {
            Row(
                modifier = Modifier.layoutId(AdaptiveComposerLayoutId.Leading),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = leadingActions,
            )
            Box(
                modifier = Modifier.layoutId(AdaptiveComposerLayoutId.Editor),
                contentAlignment = if (isExpanded.value) Alignment.TopStart else Alignment.CenterStart,
            ) {
                // In compact mode the field is held at one line height, so wrapped text reports a
                // lineCount above 1 and flips the layout to expanded. The state is written only
                // when the decision changes, and the policy reads it during measure, so the write
                // triggers a new measure pass.
                BasicTextField(
                    value = draft,
                    onValueChange = onDraftChange,
                    enabled = enabled,
                    textStyle = textStyle,
                    cursorBrush = SolidColor(cursorColor),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = false,
                    maxLines = maxEditorLines,
                    onTextLayout = { layout ->
                        val nextExpanded = adaptiveComposerExpandedAfterLayout(
                            currentlyExpanded = isExpanded.value,
                            draft = draft,
                            measuredLineCount = layout.lineCount,
                        )
                        if (nextExpanded != isExpanded.value) isExpanded.value = nextExpanded
                    },
                    modifier = editorModifier,
                )
                // The placeholder sits over the empty field in the same Box. Its explicit 46%
                // white overrides the colour in textStyle.
                if (draft.isEmpty()) {
                    Text(
                        placeholder,
                        color = Color.White.copy(alpha = 0.46f),
                        maxLines = 1,
                        style = textStyle,
                    )
                }
            }
            Text(
                "${draft.length}/4000",
                color = Color.White.copy(alpha = 0.46f),
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.layoutId(AdaptiveComposerLayoutId.Counter),
            )
            Row(
                modifier = Modifier.layoutId(AdaptiveComposerLayoutId.Trailing),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
                content = trailingActions,
            )
        },
        measurePolicy = remember(gapPx, oneLineHeightPx, actionGapPx, draft) {
            // isExpanded is not a key because the same MutableState object is passed each time and
            // read at measure. draft is a key because the policy uses it to decide whether the
            // counter shows.
            AdaptiveComposerMeasurePolicy(
                gapPx = gapPx,
                oneLineHeightPx = oneLineHeightPx,
                draft = draft,
                expanded = isExpanded,
                actionGapPx = actionGapPx,
            )
        },
    )
}

fun adaptiveComposerMaxLines(isLandscape: Boolean): Int =
    if (isLandscape) 3 else 5

/**
 * Expansion is sticky: once true, it stays true for any non-empty draft, even if the text shrinks
 * back to one line. From compact, a lineCount of 2 or more expands it, and only an empty draft
 * collapses it.
 */
fun adaptiveComposerExpandedAfterLayout(
    currentlyExpanded: Boolean,
    draft: String,
    measuredLineCount: Int,
): Boolean = when {
    draft.isEmpty() -> false
    currentlyExpanded -> true
    else -> measuredLineCount > 1
}

/**
 * Subtracts the side controls and one gap between each pair of neighbours: three gaps with the
 * counter, two without. Example: total 300, leading 80, trailing 48, counter 40 and gap 4 give
 * 300-80-48-40-12 = 120, or 300-80-48-8 = 164 without the counter. The result never drops below 1.
 */
fun adaptiveComposerCompactEditorWidth(
    totalWidth: Int,
    leadingWidth: Int,
    trailingWidth: Int,
    counterWidth: Int,
    showCounter: Boolean,
    gapWidth: Int,
): Int = (
    totalWidth -
        leadingWidth -
        trailingWidth -
        (if (showCounter) counterWidth else 0) -
        gapWidth * (if (showCounter) 3 else 2)
    ).coerceAtLeast(1)
