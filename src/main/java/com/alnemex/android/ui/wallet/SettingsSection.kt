/*
 * Draws one collapsible card of a settings list: a clickable header with an icon, a title, a
 * one-line summary and a plus or minus sign, and below it the caller's content while the card is
 * open. The open state is not held here. The caller keeps one expandedId shared by all sections,
 * so opening one section closes whichever was open before. A tap reports either this section's id
 * or null, and the card redraws only when the caller passes the new expandedId back.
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.ui.theme.AlneMexGlass
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * One collapsible group of a settings dialog: open while [expandedId] is its [id]; a tap on the
 * header opens it, or closes it (null) when it is already open.
 */
@Composable
internal fun SettingsSection(
    id: String,
    title: String,
    summary: String,
    icon: ImageVector,
    expandedId: String?,
    onExpandedIdChange: (String?) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Sections that share an id would open and close together, so each id within one dialog must
    // be distinct.
    val isExpanded = expandedId == id
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(AlneMexGlass)) {
        Row(
            Modifier.fillMaxWidth().clickable { onExpandedIdChange(if (isExpanded) null else id) }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(imageVector = icon, contentDescription = null, tint = AlneMexMintGlow)
            // The weight gives the text column the space left between the icon and the sign, and
            // the summary is cut to one line.
            Column(Modifier.weight(1f)) {
                Text(text = title, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                Text(text = summary, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            Text(text = if (isExpanded) "−" else "+", color = AlneMexMintGlow)
        }
        // Collapsed content is not composed at all, so any state remembered inside it is lost when
        // the card closes.
        if (isExpanded) {
            Column(
                Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
        }
    }
}
