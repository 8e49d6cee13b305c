/*
 * Keeps the slot bodies of the experimental V2 settings UI as singleton lambdas that are created
 * once and reused: a row-scoped cancel label, a warning icon and a back arrow.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

internal object `ComposableSingletons$WalletV2ExperimentalSettingsUiKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = @Composable {
        Text(alnemexText("Abbrechen"))
    }

    internal val lambda_2: @Composable () -> Unit = @Composable {
        // The null description means accessibility services skip this icon, and its tint is a
        // fixed ARGB literal rather than a theme colour.
        Icon(
            Icons.Filled.Warning,
            null,
            tint = Color(0xFFFFC857),
        )
    }

    internal val lambda_3: @Composable () -> Unit = @Composable {
        // The same mint back arrow with a localized description as in the KNS V2 singletons.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            alnemexText("Zurueck"),
            tint = AlneMexMintGlow,
        )
    }
}
