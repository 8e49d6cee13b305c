package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * Each lambda here captures nothing, so one instance is built once and reused on every
 * recomposition instead of being allocated per call.
 */
internal object ComposableSingletons {
    object WalletV2GuardedMainnetFundingReviewUiKt {
        /**
         * maxLines = 2 keeps a long translated badge from growing the row; any text past two lines
         * is cut.
         */
        internal val `lambda-1`: @Composable () -> Unit = {
            Text(
                text = stringResource(R.string.wallet_guarded_funding_preview_badge),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp),
                color = AlneMexMintGlow,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    object WalletV2PaymentExportUiKt {
        /**
         * The RowScope receiver lets this be passed straight as button content. The icon has no
         * description because the text beside it already names the action for screen readers.
         */
        internal val `lambda-1`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = alnemexText("Erneut versuchen"))
        }

        internal val `lambda-2`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = alnemexText("Erstelle einen privaten Nachweis aus lokalen Zahlungsdaten. Du entscheidest, was offengelegt wird."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        /**
         * The 16 is literal text and is not read from any value.
         */
        internal val `lambda-3`: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = alnemexText("Das Maximum von 16 Adressen ist erreicht."),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        /**
         * The AutoMirrored arrow flips in right-to-left layouts, so it always points back.
         */
        internal val `lambda-4`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = alnemexText("Zurueck"),
                tint = AlneMexMintGlow
            )
        }

        internal val `lambda-5`: @Composable RowScope.() -> Unit = {
            Text(text = alnemexText("Auswahl ändern"))
        }

        internal val `lambda-6`: @Composable RowScope.() -> Unit = {
            Icon(
                imageVector = Icons.Filled.Refresh,
                contentDescription = null
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = alnemexText("Erneut versuchen"))
        }
    }

    object WalletV2PaymentRequestChatUiKt {
        /**
         * Alpha 0.78f dims the close icon slightly against full white.
         */
        internal val `lambda-1`: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = alnemexText("Abbrechen"),
                tint = Color.White.copy(alpha = 0.78f)
            )
        }
    }
}
