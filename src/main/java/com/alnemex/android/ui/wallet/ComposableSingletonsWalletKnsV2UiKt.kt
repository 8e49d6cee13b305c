/*
 * Holds the composable slot bodies for the WalletKnsV2Ui code as singleton lambda values, so each
 * one is allocated once and reused across recompositions instead of being rebuilt. The RowScope
 * values fill row-scoped slots and the plain values supply single icons. Every visible label and
 * icon description is passed through alnemexText.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

internal object `ComposableSingletons$WalletKnsV2UiKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
    }

    internal val lambda_2: @Composable () -> Unit = @Composable {
        // A mint-tinted back arrow whose localized text is its content description, so screen
        // readers announce it.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            alnemexText("Zurueck"),
            tint = AlneMexMintGlow,
        )
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = @Composable {
        // The description is null because the text beside the icon already names the action, and
        // the 4 dp start padding keeps the two apart.
        Icon(Icons.Filled.PlayArrow, null)
        Text(alnemexText("Reveal fortsetzen"), modifier = Modifier.padding(start = 4.dp))
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = @Composable {
        Text(alnemexText("Jetzt nicht"))
    }

    internal val lambda_5: @Composable () -> Unit = @Composable {
        // A refresh icon, tinted and described the same way as the back arrow.
        Icon(
            Icons.Filled.Refresh,
            alnemexText("Aktualisieren"),
            tint = AlneMexMintGlow,
        )
    }

    internal val lambda_6: @Composable () -> Unit = @Composable {
        // A close icon fixed at 16 dp, with no tint argument, so it keeps Icon's default colour.
        Icon(
            Icons.Filled.Close,
            alnemexText("Abbrechen"),
            Modifier.size(16.dp),
        )
    }
}
