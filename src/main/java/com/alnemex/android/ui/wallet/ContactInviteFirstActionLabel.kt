/*
 * Lays out a button label as a QR-code icon stacked above one centered line of text, with 5 dp
 * between them.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this can only be called inside a Row content lambda, such as the
 * OutlinedButton content, though it uses no RowScope members.
 */
@Composable
internal fun RowScope.ContactInviteFirstActionLabel(label: String, style: TextStyle) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // A null description marks the icon as decorative, leaving the button's semantics
        // description to carry the meaning.
        Icon(Icons.Filled.QrCode2, contentDescription = null)
        Text(
            text = label,
            modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            style = style,
        )
    }
}
