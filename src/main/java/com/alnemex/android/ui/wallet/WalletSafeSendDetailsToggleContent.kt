/*
 * Renders the toggle row that shows or hides safe-send details, with a mint label and a matching
 * expand or collapse icon. It only reads the shared MutableState; the value is flipped elsewhere,
 * and Compose recomposes this content when it changes.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

private class WalletSafeSendDetailsToggleContent(
    private val showsDetails: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.Content() {
        Text(
            alnemexText(if (showsDetails.value) "Details ausblenden" else "Details anzeigen"),
            color = AlneMexMintGlow,
        )
        // The icon has no content description, so the text next to it describes the toggle.
        Icon(
            if (showsDetails.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AlneMexMintGlow,
        )
    }
}
