/*
 * Provides the building blocks of the payment export screen: the title header, section headers,
 * choice rows for period, privacy and format, the disclosure preview and the error rows. Each
 * choice row draws one FilterChip per enum entry and marks the one equal to the current selection.
 * A tap goes straight to the row's callback, and the Boolean that callback returns is not used
 * here. The preview and error rows take callbacks for preparing, sharing, cancelling and retrying.
 * closeScreen asks the controller before leaving the screen.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.ledger.PaymentExportFormat
import com.alnemex.android.wallet.ledger.PaymentExportPreview
import com.alnemex.android.wallet.ledger.PaymentExportPrivacyLevel
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closes the export screen once the controller has cleaned up; a refused close keeps it open. */
internal fun closeScreen(scope: CoroutineScope, onBack: () -> Unit, controller: WalletV2PaymentExportController) {
    // The controller call runs in the caller's scope, so the tap returns at once. onBack runs
    // afterwards, and only on a true answer.
    scope.launch { if (controller.canCloseWalletV2PaymentExport()) onBack() }
}

/**
 * Back arrow and title share one row, with the subtitle beneath. The arrow calls the given onBack
 * exactly as it is passed.
 */
@Composable
internal fun WalletV2PaymentExportHeader(onBack: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { walletV2BackIcon() }
            Text(alnemexText(WalletV2PaymentExportText.Title), color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
        Text(alnemexText(WalletV2PaymentExportText.Subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
internal fun WalletV2PaymentExportSectionHeader(title: String, supportingText: String? = null) {
    // The top padding sets each section apart from the one above. The supporting line is left out
    // when it is null.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Text(title, color = Color.White, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        supportingText?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Picks a preset period, or custom bounds stepped by whole days from the current ones. */
@Composable
internal fun WalletV2PaymentExportPeriodSelector(
    draft: WalletV2PaymentExportDraft,
    enabled: Boolean,
    nowMillis: Long,
    currentPeriod: WalletV2PaymentExportPeriod,
    onSelectPeriod: (WalletV2PaymentExportPeriodPreset) -> Boolean,
    onSelectCustomStart: (Long) -> Boolean,
    onSelectCustomEnd: (Long) -> Boolean,
) {
    // One day in milliseconds (24 × 60 × 60 × 1000). Each tap moves a bound by this fixed amount:
    // for example, a start of 1,700,000,000,000 becomes 1,700,086,400,000 after +.
    val day = 86_400_000L
    // Uses the medium date style of the default locale and the default time zone. The formatter is
    // built anew on each recomposition.
    val dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        WalletV2PaymentExportSectionHeader(alnemexText(WalletV2PaymentExportText.Period))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per preset, in enum order. A tap asks for that preset, and the draft's
            // periodPreset decides which chip shows as selected.
            WalletV2PaymentExportPeriodPreset.entries.forEach { preset ->
                FilterChip(
                    selected = draft.periodPreset == preset,
                    onClick = { onSelectPeriod(preset) },
                    enabled = enabled,
                    label = {
                        Text(
                            alnemexText(
                                when (preset) {
                                    // The when covers every preset, so a new preset won't compile
                                    // until it gets a label here.
                                    WalletV2PaymentExportPeriodPreset.CurrentCalendarYear -> WalletV2PaymentExportText.CurrentYear
                                    WalletV2PaymentExportPeriodPreset.PreviousCalendarYear -> WalletV2PaymentExportText.PreviousYear
                                    WalletV2PaymentExportPeriodPreset.Custom -> WalletV2PaymentExportText.CustomPeriod
                                }
                            )
                        )
                    },
                )
            }
        }
        // Shows the bounds of currentPeriod, not of the draft. The second date is the exclusive
        // end, so a period ending at the midnight that starts 1 January shows 1 January, although
        // its last included day is 31 December.
        Text(
            dateFormat.format(Date(currentPeriod.startInclusiveMillis)) + " – " + dateFormat.format(Date(currentPeriod.endExclusiveMillis)),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The stepping rows appear only for the custom preset.
        if (draft.periodPreset == WalletV2PaymentExportPeriodPreset.Custom) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(alnemexText(WalletV2PaymentExportText.PeriodStartIncluded), Modifier.weight(1f), color = Color.White)
                // Steps from the draft's custom start rather than from currentPeriod. Whether a
                // start moved past the end is accepted is left to the callback.
                TextButton(onClick = { onSelectCustomStart(draft.customStartInclusiveMillis - day) }, enabled = enabled) { Text("−") }
                TextButton(onClick = { onSelectCustomStart(draft.customStartInclusiveMillis + day) }, enabled = enabled) { Text("+") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(alnemexText(WalletV2PaymentExportText.PeriodEndExcluded), Modifier.weight(1f), color = Color.White)
                // The exclusive end steps the same way, starting from the draft's stored end.
                TextButton(onClick = { onSelectCustomEnd(draft.customEndExclusiveMillis - day) }, enabled = enabled) { Text("−") }
                TextButton(
                    onClick = { onSelectCustomEnd(draft.customEndExclusiveMillis + day) },
                    enabled = enabled,
                ) { Text("+") }
            }
        }
    }
}

@Composable
internal fun WalletV2PaymentExportPrivacySelector(
    selected: PaymentExportPrivacyLevel,
    enabled: Boolean,
    onSelect: (PaymentExportPrivacyLevel) -> Boolean,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        WalletV2PaymentExportSectionHeader(alnemexText(WalletV2PaymentExportText.Privacy))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per privacy level. The chosen level comes in as the selected parameter
            // rather than being read from a draft.
            PaymentExportPrivacyLevel.entries.forEach { level ->
                FilterChip(
                    selected = selected == level,
                    onClick = { onSelect(level) },
                    enabled = enabled,
                    label = {
                        Text(
                            alnemexText(
                                when (level) {
                                    // The when covers every level, so a new level needs a label
                                    // here before it compiles.
                                    PaymentExportPrivacyLevel.Summary -> WalletV2PaymentExportText.Summary
                                    PaymentExportPrivacyLevel.TransactionProof -> WalletV2PaymentExportText.TransactionProof
                                    PaymentExportPrivacyLevel.EvidencePackage -> WalletV2PaymentExportText.EvidencePackage
                                }
                            )
                        )
                    },
                )
            }
        }
    }
}

@Composable
internal fun WalletV2PaymentExportFormatSelector(
    selected: PaymentExportFormat,
    enabled: Boolean,
    onSelect: (PaymentExportFormat) -> Boolean,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        WalletV2PaymentExportSectionHeader(alnemexText(WalletV2PaymentExportText.Format))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per format, in enum order, with the same exhaustive label mapping as the
            // other rows.
            PaymentExportFormat.entries.forEach { format ->
                FilterChip(
                    selected = selected == format,
                    onClick = { onSelect(format) },
                    enabled = enabled,
                    label = {
                        Text(
                            when (format) {
                                // Format labels go to Text as they are, without passing through
                                // alnemexText.
                                PaymentExportFormat.Csv -> WalletV2PaymentExportText.FormatCsv
                                PaymentExportFormat.Json -> WalletV2PaymentExportText.FormatJson
                            }
                        )
                    },
                )
            }
        }
    }
}

/** The disclosure preview: counts and size, then share or back to the selection. */
@Composable
internal fun WalletV2PaymentExportPreviewContent(
    preview: PaymentExportPreview,
    phase: WalletV2PaymentExportPhase,
    error: WalletV2PaymentExportError?,
    onPrepare: () -> Unit,
    onLoad: () -> Unit,
    onCancel: () -> Unit,
) {
    // Both buttons are disabled while the package is being prepared or materialized, so neither
    // sharing nor changing the selection can start during those phases.
    val busy = phase == WalletV2PaymentExportPhase.Preparing || phase == WalletV2PaymentExportPhase.Materializing
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        WalletV2PaymentExportSectionHeader(alnemexText(WalletV2PaymentExportText.DisclosurePreview))
        // Label and value pairs, drawn one row each. The size is the encoded document's byte count
        // with a plain B suffix: for example, 2048 shows as 2048 B.
        listOf(
            WalletV2PaymentExportText.PaymentEvents to preview.paymentEventCount.toString(),
            WalletV2PaymentExportText.TransactionRows to preview.transactionRowCount.toString(),
            WalletV2PaymentExportText.Attachments to preview.attachmentCount.toString(),
            WalletV2PaymentExportText.FileSize to "${preview.encodedDocumentByteCount} B",
        ).forEach { (label, value) ->
            Row(Modifier.fillMaxWidth()) {
                Text(alnemexText(label), Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(value, color = Color.White)
            }
        }
        // Materializing adds a progress line, while Preparing only disables the buttons.
        if (phase == WalletV2PaymentExportPhase.Materializing) {
            Text(alnemexText(WalletV2PaymentExportText.Materializing), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Retrying from the preview prepares again through onPrepare.
        error?.let { WalletV2PaymentExportErrorContent(error = it, onRetry = onPrepare) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel, enabled = !busy) { Text(alnemexText(WalletV2PaymentExportText.ChangeSelection)) }
            // Share only calls onLoad. The screen launches the share sheet once the state reaches
            // the native share phase with a package.
            Button(onClick = onLoad, enabled = !busy) { Text(alnemexText(WalletV2PaymentExportText.Share)) }
        }
    }
}

@Composable
internal fun WalletV2PaymentExportErrorContent(error: WalletV2PaymentExportError, onRetry: () -> Unit) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            alnemexText(
                when (error) {
                    // The when covers every error, so a new error needs its text here before it
                    // compiles.
                    WalletV2PaymentExportError.Unavailable -> WalletV2PaymentExportText.Unavailable
                    WalletV2PaymentExportError.Preview -> WalletV2PaymentExportText.PreviewFailed
                    WalletV2PaymentExportError.Share -> WalletV2PaymentExportText.ShareFailed
                    WalletV2PaymentExportError.Cleanup -> WalletV2PaymentExportText.CleanupFailed
                }
            ),
            color = MaterialTheme.colorScheme.error,
        )
        // Unavailable gets no retry button, so the empty onRetry the screen passes for it is never
        // reached. Every other error shows a button that calls onRetry.
        if (error != WalletV2PaymentExportError.Unavailable) {
            TextButton(onClick = onRetry) { Text(alnemexText(WalletV2PaymentExportText.Retry)) }
        }
    }
}

/** The row under the list for the phases that end the flow: cleanup pending or unavailable. */
@Composable
internal fun WalletV2PaymentExportTerminalContent(state: WalletV2PaymentExportState, onRetry: () -> Unit) {
    // An error in the state takes precedence over the phase. With no error, the Unavailable and
    // CleanupRequired phases show their fixed error, and every other phase draws nothing.
    when {
        state.error != null -> WalletV2PaymentExportErrorContent(error = state.error, onRetry = onRetry)
        state.phase == WalletV2PaymentExportPhase.Unavailable ->
            WalletV2PaymentExportErrorContent(error = WalletV2PaymentExportError.Unavailable, onRetry = onRetry)
        // A pending cleanup appears as the cleanup error, and its retry calls the same onRetry.
        state.phase == WalletV2PaymentExportPhase.CleanupRequired ->
            WalletV2PaymentExportErrorContent(error = WalletV2PaymentExportError.Cleanup, onRetry = onRetry)
    }
}
