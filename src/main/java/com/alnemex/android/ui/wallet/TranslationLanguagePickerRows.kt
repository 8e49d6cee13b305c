package com.alnemex.android.ui.wallet

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.chat.TranslationLanguageOption
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel
import com.alnemex.android.ui.theme.AlneMexGlassElevated
import com.alnemex.android.ui.theme.AlneMexGraphite

@Composable
internal fun TranslationLanguageSearchLabel() {
    Text(alnemexText("Sprache suchen"))
}

@Composable
internal fun TranslationLanguageDismissLabel() {
    Text(alnemexText("Schliessen"))
}

/** The picker's first row: selects no language (an empty code). */
@Composable
internal fun TranslationLanguageClearRow(context: Context, onSelect: (String) -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                AlneMexActionHaptics.perform(
                    context = context.applicationContext,
                    channel = AlneMexHapticFeedbackChannel.General,
                )
                onSelect("")
            },
        shape = RoundedCornerShape(14.dp),
        color = AlneMexGlassElevated.copy(alpha = 0.48f),
    ) {
        Text(
            alnemexText("Keine Uebersetzung"),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = Color.White,
        )
    }
}

/** One language: its localized name and, below, its own name for itself. */
@Composable
internal fun TranslationLanguageOptionRow(option: TranslationLanguageOption) {
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(option.localizedLabel, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            option.nativeLabel,
            color = AlneMexGraphite,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
