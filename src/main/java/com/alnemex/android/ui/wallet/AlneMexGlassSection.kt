/*
 * Draws rounded glass panels that stack a title, an optional count badge and a subtitle above
 * their content. Both panel kinds share one private header. The fixed panel always shows its
 * content. The expandable panel turns its header into a tap target and shows content only while
 * the caller's expanded key equals its own key. The caller owns that key and receives new values
 * through onExpandedChange, so one shared String can keep at most one of several sections open.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexMintGlow

/** A glass panel with a title, a subtitle and its content below. */
@Composable
internal fun AlneMexGlassSection(
    title: String,
    subtitle: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before the background so the glass fill takes the rounded corners, and the
    // padding after it insets the content inside that fill.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(AlneMexGlass).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Passing null for the badge means a plain section never shows a count.
        AlneMexGlassSectionHeader(title, subtitle, null)
        content()
    }
}

/**
 * A glass section that shows its content only while [expanded] holds its [sectionKey]; a tap on
 * the header expands it, or collapses it to the empty key when it is already open.
 */
@Composable
internal fun AlneMexGlassExpandableSection(
    sectionKey: String,
    title: String,
    subtitle: String,
    expanded: String?,
    onExpandedChange: (String) -> Unit,
    badgeCount: Int = 0,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A null or empty expanded value matches no non-empty key, so it leaves every section closed.
    val isExpanded = expanded == sectionKey
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(AlneMexGlass),
    ) {
        // Because clickable comes before padding, the whole padded row is the tap target.
        // Collapsing reports "" rather than null, so callers hold an empty key after a collapse.
        Row(
            Modifier.fillMaxWidth().clickable { onExpandedChange(if (isExpanded) "" else sectionKey) }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight gives the header the remaining width and pushes the sign to the end. A
            // badgeCount of 3 shows "3", while 0 or less becomes null and shows nothing.
            Column(Modifier.weight(1f)) { AlneMexGlassSectionHeader(title, subtitle, badgeCount.takeIf { it > 0 }) }
            Text(text = if (isExpanded) "−" else "+", color = AlneMexMintGlow, style = MaterialTheme.typography.titleLarge)
        }
        // Collapsed content leaves composition, so any state it remembers is dropped until the
        // section opens again.
        if (isExpanded) {
            // There is no top padding because the header row's bottom padding already separates
            // the two.
            Column(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}

@Composable
private fun AlneMexGlassSectionHeader(title: String, subtitle: String, badgeCount: Int?) {
    // Only the title and badge sit in this Row. The subtitle below is emitted into the caller's
    // Column, so it stacks under them.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(text = title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        if (badgeCount != null) {
            Text(
                text = badgeCount.toString(),
                color = Color.Black,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(AlneMexMintGlow).padding(horizontal = 8.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // In the fixed section, this subtitle takes the caller's 10dp column spacing.
    Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
