/*
 * Renders one invite route as a glass card: a row of badge chips, a title and body, then a pair of
 * actions whose arrangement depends on measured label widths. All visible text is looked up in the
 * copy object by text key. Inside a width-aware box it measures both action labels on one line in
 * the labelLarge style and converts them to dp. ContactInviteActionLayoutPolicy then decides from
 * those widths, the box width and the font scale whether the buttons share a row or stack. The
 * primary action is drawn by ContactInviteFirstActionButton, while the secondary outlined button
 * is built here; each carries its action id as a test tag and its own content description.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.ContactProfileHubCopy
import com.alnemex.android.i18n.ContactProfileHubTextKey
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexGlassInset
import com.alnemex.android.ui.theme.AlneMexMintGlow

/** One invite route: badges, title and body, then its QR (primary) and link (secondary) actions. */
@Composable
internal fun ContactInviteChoiceCard(
    copy: ContactProfileHubCopy,
    badges: List<ContactProfileHubTextKey>,
    titleKey: ContactProfileHubTextKey,
    bodyKey: ContactProfileHubTextKey,
    primaryKey: ContactProfileHubTextKey,
    secondaryKey: ContactProfileHubTextKey,
    primaryAccessibilityKey: ContactProfileHubTextKey,
    secondaryAccessibilityKey: ContactProfileHubTextKey,
    primaryActionId: ContactProfileHubActionId,
    secondaryActionId: ContactProfileHubActionId,
    primaryEnabled: Boolean,
    secondaryEnabled: Boolean,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit,
) {
    Surface(shape = RoundedCornerShape(20.dp), color = AlneMexGlass) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each badge key becomes a mint label chip on an inset background, in list order.
                badges.forEach { badge ->
                    Text(
                        copy.get(badge),
                        color = AlneMexMintGlow,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(AlneMexGlassInset).padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
            Text(copy.get(titleKey), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(copy.get(bodyKey), color = Color.White.copy(alpha = 0.72f), style = MaterialTheme.typography.bodyMedium)
            // The QR action is the first commit's tile; both actions share a row where
            // ContactInviteActionLayoutPolicy finds room for their labels on one line, else they stack.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The same style is used to measure the labels and to draw them, so the measured
                // widths match the text that is shown.
                val style = MaterialTheme.typography.labelLarge
                val measurer = rememberTextMeasurer()
                val density = LocalDensity.current
                // Measures the label as one line and returns its width in dp as a plain float; for
                // example, 180 px at density 2.0 gives 90.
                fun labelWidthDp(key: ContactProfileHubTextKey): Float =
                    with(density) { measurer.measure(copy.get(key), style, maxLines = 1).size.width.toDp().value }
                // The policy receives the box width in dp, the font scale and both label widths;
                // only its SideBySide result puts the buttons in a row.
                val layout = ContactInviteActionLayoutPolicy.resolve(maxWidth.value, density.fontScale, labelWidthDp(primaryKey), labelWidthDp(secondaryKey))
                // Each button is a lambda that takes a modifier, so the same button can receive a
                // weight in the row or full width in the column.
                val primary = @Composable { modifier: Modifier ->
                    ContactInviteFirstActionButton(modifier, primaryActionId, copy.get(primaryAccessibilityKey), onPrimary, primaryEnabled, copy.get(primaryKey), style)
                }
                // Resolved once here and captured by the semantics block below, where it becomes
                // the button's content description.
                val secondaryDescription = copy.get(secondaryAccessibilityKey)
                val secondary = @Composable { modifier: Modifier ->
                    OutlinedButton(
                        onClick = onSecondary,
                        enabled = secondaryEnabled,
                        modifier = modifier.heightIn(min = 52.dp).testTag(secondaryActionId.testTag)
                            .semantics { contentDescription = secondaryDescription },
                        // The policy measured the labels against this side padding.
                        contentPadding = PaddingValues(horizontal = ContactInviteActionLayoutPolicy.buttonHorizontalContentPaddingDp.dp, vertical = 10.dp),
                    ) { Text(copy.get(secondaryKey), maxLines = 1, overflow = TextOverflow.Ellipsis, style = style) }
                }
                // Both layouts use the policy's gap constant, as horizontal spacing in the row and
                // as vertical spacing in the column.
                val gap = Arrangement.spacedBy(ContactInviteActionLayoutPolicy.actionGapDp.dp)
                if (layout == ContactInviteActionLayout.SideBySide) {
                    // Equal weights split the row width evenly between the two buttons, whatever
                    // the length of each label; the primary button stays first.
                    Row(horizontalArrangement = gap) { primary(Modifier.weight(1f)); secondary(Modifier.weight(1f)) }
                } else {
                    // When stacked, each button spans the full width, with the primary button on
                    // top.
                    Column(verticalArrangement = gap) { primary(Modifier.fillMaxWidth()); secondary(Modifier.fillMaxWidth()) }
                }
            }
        }
    }
}
