/*
 * Fills a consent button's row: an 18dp spinner while authentication runs, otherwise a lock icon
 * followed by the localized confirmation label.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText

@Composable
internal fun RowScope.WalletKnsConsentButtonContent(isAuthenticating: Boolean) {
    if (isAuthenticating) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp
        )
    } else {
        // The icon has no content description, so the text label beside it carries the meaning for
        // accessibility.
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null
        )
        // Start padding keeps the label 6dp away from the lock icon in the row.
        Text(
            text = alnemexText("Mit Geraet bestaetigen"),
            modifier = Modifier.padding(start = 6.dp)
        )
    }
}
