/*
 * Renders the wallet's protected-funds section: a list of catalog templates, a detail screen for
 * one template, and optionally a live overview fetched by a suspend loader.
 * WalletV2ProtectedFundsScreen owns the state. A saved wire value of the selected template kind
 * decides whether the detail screen or the list is composed. The loader's result reaches the list
 * as a nullable overview plus a loading flag. Without a loader, the list shows a preview notice
 * instead of live content. Rows merge their semantics so accessibility services read each one as a
 * single item, and most nodes carry fixed or kind-derived test tags.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.wallet.ProtectedFundsCatalog
import com.alnemex.android.wallet.ProtectedFundsDetail
import com.alnemex.android.wallet.ProtectedFundsTemplate
import com.alnemex.android.wallet.ProtectedFundsTemplateKind
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ProtectedFundsOverview

/**
 * Entry point. `kind` only preselects a template for the first composition. A null
 * `overviewLoader` puts the list into preview-only mode, and a non-null one triggers a single
 * fetch keyed on that lambda instance.
 */
@Composable
internal fun WalletV2ProtectedFundsScreen(
    onBack: () -> Unit,
    kind: ProtectedFundsTemplateKind? = null,
    overviewLoader: (suspend () -> WalletV2ProtectedFundsOverview?)? = null,
) {
    // The selection is kept as its wire value and turned back into a kind through fromWire on
    // every composition. The `kind` argument only seeds the initial value, so later changes to
    // that parameter are ignored once a value is saved.
    var selectedKindWire by rememberSaveable { mutableStateOf(kind?.wireValue) }
    // Held with plain remember, so the fetched overview is not saved with the selection. A fresh
    // composition starts at null and fetches again.
    var liveOverview by remember { mutableStateOf<WalletV2ProtectedFundsOverview?>(null) }
    // Starts true when a loader exists so the first frame shows the spinner rather than the
    // unavailable row, which would otherwise flash before the effect gets to run.
    var isLoadingOverview by remember { mutableStateOf(overviewLoader != null) }
    // Keyed on the loader instance. Passing a different lambda cancels the running fetch and
    // starts a new one. Until it returns, the previous overview stays in place while the flag
    // turns back on.
    LaunchedEffect(overviewLoader) {
        val loader = overviewLoader ?: return@LaunchedEffect
        isLoadingOverview = true
        // runCatching turns any thrown exception into null. A failed load therefore ends in the
        // same unavailable row as a loader that returns null.
        liveOverview = runCatching { loader() }.getOrNull()
        // Cleared on both outcomes, so the spinner never stays up after the loader has returned or
        // thrown.
        isLoadingOverview = false
    }
    val selectedKind = ProtectedFundsTemplateKind.fromWire(selectedKindWire)
    // The detail screen replaces the whole list. Its back action clears the saved value, so the
    // next composition shows the list again.
    if (selectedKind != null) {
        WalletV2ProtectedFundsDetailScreen(
            template = ProtectedFundsCatalog.template(selectedKind),
            onBack = { selectedKindWire = null },
        )
        // Returning here keeps the list and its back handler out of the composition. Only the
        // detail screen's handler is active, so a back gesture returns to the list instead of
        // leaving the section.
        return
    }
    // Registered only on the list branch, where back leaves the section through the caller's
    // onBack.
    AlneMexGestureBackHandler(onBack = onBack)
    // Preview mode depends only on whether a loader was supplied, never on the result of loading.
    WalletV2ProtectedFundsListScreen(
        onBack = onBack,
        liveOverview = liveOverview,
        isLoadingLiveOverview = isLoadingOverview,
        isPreviewOnly = overviewLoader == null,
        onTemplateSelected = { templateKind -> selectedKindWire = templateKind.wireValue },
    )
}

/**
 * Lays out the header, then either the preview notice or the live content with a short hint, then
 * one row per catalog template. The whole column scrolls as one piece.
 */
@Composable
private fun WalletV2ProtectedFundsListScreen(
    onBack: () -> Unit,
    liveOverview: WalletV2ProtectedFundsOverview?,
    isLoadingLiveOverview: Boolean,
    isPreviewOnly: Boolean,
    onTemplateSelected: (ProtectedFundsTemplateKind) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag("wallet-v2-protected-funds-list")
            .padding(bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        WalletV2ProtectedFundsHeader(
            title = alnemexText("Geschützte Guthaben"),
            onBack = onBack,
        )
        // In preview mode no live state is rendered, and the loading flag passed in is not
        // consulted.
        if (isPreviewOnly) {
            WalletV2ProtectedFundsNotice(modifier = Modifier.padding(bottom = 8.dp))
        } else {
            WalletV2ProtectedFundsLiveContent(
                overview = liveOverview,
                isLoading = isLoadingLiveOverview,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            Text(
                text = alnemexText(
                    "Regeln vorab prüfen, ohne Guthaben zu bewegen.",
                ),
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Template rows come from the catalog in both modes. A tap only reports the kind upward,
        // and the parent stores it as the selection.
        ProtectedFundsCatalog.templates.forEach { template ->
            WalletV2ProtectedFundsTemplateRow(
                template = template,
                onClick = { onTemplateSelected(template.kind) },
            )
        }
    }
}

/**
 * Resolves three states in a fixed order: a present overview wins, then the spinner, then the
 * unavailable row. For example, a loader that returned null leaves overview null and loading
 * false, which shows the unavailable row.
 */
@Composable
private fun WalletV2ProtectedFundsLiveContent(
    overview: WalletV2ProtectedFundsOverview?,
    isLoading: Boolean,
    modifier: Modifier = Modifier,
) {
    // An overview is shown even while a refetch has the loading flag on, so a reload keeps the old
    // figures visible instead of a spinner.
    if (overview != null) {
        WalletV2ProtectedFundsLiveOverview(
            overview = overview,
            modifier = modifier,
        )
        return
    }
    if (isLoading) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .testTag("wallet-v2-protected-funds-live-loading")
                .padding(vertical = 32.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = AlneMexMintGlow,
                strokeWidth = 2.dp,
            )
        }
        return
    }
    // Reached only once loading has finished with no overview, whether the loader threw or
    // returned null.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("wallet-v2-protected-funds-live-unavailable")
            .padding(horizontal = 4.dp, vertical = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Security,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = alnemexText("Nicht verfuegbar"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Shows two headline metrics, one row per category that holds contracts, then two readiness status
 * rows. Dividers at alpha 0.12 separate the blocks.
 */
@Composable
private fun WalletV2ProtectedFundsLiveOverview(
    overview: WalletV2ProtectedFundsOverview,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("wallet-v2-protected-funds-live-overview"),
        verticalArrangement = Arrangement.Top,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Amounts arrive in sompi and are formatted by formatProfileKaspaCompact, then
            // suffixed with "KAS". The category rows use the same format.
            WalletV2ProtectedFundsMetric(
                label = alnemexText("Betrag"),
                value = "${formatProfileKaspaCompact(overview.protectedSompi)} KAS",
                modifier = Modifier.weight(1f),
            )
            WalletV2ProtectedFundsMetric(
                label = alnemexText("Aktiv"),
                value = overview.activeContractCount.toString(),
                modifier = Modifier.weight(1f),
            )
        }
        androidx.compose.material3.HorizontalDivider(
            color = Color.White.copy(alpha = 0.12f),
        )
        // Categories with zero contracts are dropped, and the rest keep the overview's order. For
        // example, counts of 2, 0 and 1 produce two rows.
        overview.categories
            .filter { summary -> summary.contractCount > 0 }
            .forEach { summary ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) {}
                        .padding(horizontal = 4.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Icon(
                        imageVector = protectedFundsTemplateIcon(summary.kind),
                        contentDescription = null,
                        tint = AlneMexMintGlow,
                        modifier = Modifier.size(28.dp),
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                    ) {
                        // The title is looked up in the catalog by kind, so a category reads
                        // exactly like its template row in the list below.
                        Text(
                            text = alnemexText(ProtectedFundsCatalog.template(summary.kind).titleSource),
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Shows active over total contracts. For example, 1 active of 3 renders
                        // "1/3 · " followed by the translated "Aktiv" label.
                        Text(
                            text = "${summary.activeContractCount}/${summary.contractCount} · ${alnemexText("Aktiv")}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(
                        text = "${formatProfileKaspaCompact(summary.protectedSompi)} KAS",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The 40dp inset equals the 28dp icon plus the 12dp row spacing, so the divider
                // starts under the text column. The template rows use the same inset.
                androidx.compose.material3.HorizontalDivider(
                    modifier = Modifier.padding(start = 40.dp),
                    color = Color.White.copy(alpha = 0.12f),
                )
            }
        // The label reuses the settings title of the ProgrammableProtection capability, so it
        // matches the settings wording. Readiness comes from hasWatchState.
        WalletV2ProtectedFundsStatusRow(
            label = alnemexText(
                WalletV2ExperimentalSettingsText.title(
                    WalletV2ExperimentalCapability.ProgrammableProtection,
                ),
            ),
            isReady = overview.hasWatchState,
        )
        WalletV2ProtectedFundsStatusRow(
            label = alnemexText("Wiederherstellung"),
            isReady = overview.hasRestoreState,
        )
    }
}

/**
 * Stacks a small label over a semibold value. Merged semantics make a screen reader announce both
 * as one item.
 */
@Composable
private fun WalletV2ProtectedFundsMetric(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.semantics(mergeDescendants = true) {},
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Limited to one line, so a long amount is cut off rather than wrapping and making the two
        // metrics differ in height.
        Text(
            text = value,
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * One readiness line with an icon, a label and a status word. All three sit in one merged
 * semantics node.
 */
@Composable
private fun WalletV2ProtectedFundsStatusRow(
    label: String,
    isReady: Boolean,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 4.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The color is chosen once and shared by the icon and the status word, so both switch
        // together between mint glow and the muted variant.
        val statusColor = if (isReady) {
            AlneMexMintGlow
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        }
        Icon(
            imageVector = Icons.Filled.Security,
            contentDescription = null,
            tint = statusColor,
            modifier = Modifier.size(28.dp),
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only two states exist: "Aktiv" when ready, and the same "Nicht verfuegbar" text used by
        // the unavailable live row otherwise.
        Text(
            text = alnemexText(if (isReady) "Aktiv" else "Nicht verfuegbar"),
            color = statusColor,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The detail screen for one template. Its back handler and header button both call onBack, which
 * the parent wires to clear the selection.
 */
@Composable
private fun WalletV2ProtectedFundsDetailScreen(
    template: ProtectedFundsTemplate,
    onBack: () -> Unit,
) {
    AlneMexGestureBackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .testTag(WalletV2ProtectedFundsSemantics.detailScreen(template.kind))
            .padding(bottom = 36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        WalletV2ProtectedFundsHeader(
            title = alnemexText(template.titleSource),
            onBack = onBack,
        )
        // The preview notice is always shown here, including when the list was opened with a live
        // loader.
        WalletV2ProtectedFundsNotice()
        Text(
            text = alnemexText(template.summarySource),
            modifier = Modifier.testTag("wallet-v2-protected-funds-detail-summary"),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = alnemexText("Details"),
            modifier = Modifier.testTag("wallet-v2-protected-funds-details-heading"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("wallet-v2-protected-funds-details-list"),
            verticalArrangement = Arrangement.Top,
        ) {
            androidx.compose.material3.HorizontalDivider(
                color = Color.White.copy(alpha = 0.12f),
            )
            // Dividers go only between rows. With three details, dividers follow indices 0 and 1,
            // and the top divider opens the list. An empty details list leaves just that top
            // divider.
            template.details.forEachIndexed { index, detail ->
                WalletV2ProtectedFundsDetailRow(detail = detail)
                if (index < template.details.lastIndex) {
                    androidx.compose.material3.HorizontalDivider(
                        modifier = Modifier.padding(start = 12.dp),
                        color = Color.White.copy(alpha = 0.12f),
                    )
                }
            }
        }
    }
}

/**
 * Shared by the list and detail screens. Its test tags are fixed strings, so both screens expose
 * the same back and title tags.
 */
@Composable
private fun WalletV2ProtectedFundsHeader(
    title: String,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.material3.IconButton(
            onClick = onBack,
            modifier = Modifier.testTag("wallet-v2-protected-funds-back"),
        ) {
            walletV2BackIcon()
        }
        // Weight 1f lets the title take all width left of the back button.
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .testTag("wallet-v2-protected-funds-header-title"),
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun WalletV2ProtectedFundsNotice(
    modifier: Modifier = Modifier,
) {
    // drawBehind comes before padding, so the accent bar spans the full row height including the
    // 10dp top and bottom padding. The 12dp start padding keeps the icon clear of the 2dp bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .testTag("wallet-v2-protected-funds-notice")
            .semantics(mergeDescendants = true) {}
            .drawBehind {
                // Accent bar along the leading edge
                val strokeWidth = 2.dp.toPx()
                // The line is drawn at half the stroke width from the edge so the stroke lies
                // fully inside the bounds. At 3x density the stroke is 6px, centred at x = 3px,
                // and covers 0 to 6px.
                drawLine(
                    color = AlneMexMintGlow.copy(alpha = 0.72f),
                    start = Offset(strokeWidth / 2f, 0f),
                    end = Offset(strokeWidth / 2f, size.height),
                    strokeWidth = strokeWidth,
                )
            }
            .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = Icons.Filled.Visibility,
            contentDescription = null,
            tint = AlneMexMintGlow,
            modifier = Modifier.size(24.dp),
        )
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = alnemexText("Nur Vorschau"),
                modifier = Modifier
                    .testTag("wallet-v2-protected-funds-notice-title"),
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = alnemexText("Es wird nichts erstellt, signiert oder gesendet."),
                modifier = Modifier
                    .testTag("wallet-v2-protected-funds-notice-body"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Title and summary are resolved once and reused for both visible texts and the merged
 * description. The whole row is one clickable button-role target.
 */
@Composable
private fun WalletV2ProtectedFundsTemplateRow(
    template: ProtectedFundsTemplate,
    onClick: () -> Unit,
) {
    val title = alnemexText(template.titleSource)
    val summary = alnemexText(template.summarySource)
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(WalletV2ProtectedFundsSemantics.templateRow(template.kind))
                .semantics(mergeDescendants = true) {
                    // Replaces the merged description with "title. summary", so screen readers
                    // hear a single sentence for the row.
                    contentDescription = "$title. $summary"
                }
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 13.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                imageVector = protectedFundsTemplateIcon(template.kind),
                contentDescription = null,
                tint = AlneMexMintGlow,
                modifier = Modifier.size(28.dp),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = title,
                    modifier = Modifier.testTag(
                        WalletV2ProtectedFundsSemantics.templateTitle(template.kind),
                    ),
                    color = Color.White,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = summary,
                    modifier = Modifier.testTag(
                        WalletV2ProtectedFundsSemantics.templateSummary(template.kind),
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // A trailing chevron only. Its 4dp top padding roughly aligns it with the title line,
            // since the row aligns children to the top.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        androidx.compose.material3.HorizontalDivider(
            modifier = Modifier.padding(start = 40.dp),
            color = Color.White.copy(alpha = 0.12f),
        )
    }
}

/**
 * One label and value pair. Test tags are built from the detail's kind, and both texts are merged
 * into a single semantics node.
 */
@Composable
private fun WalletV2ProtectedFundsDetailRow(detail: ProtectedFundsDetail) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(WalletV2ProtectedFundsSemantics.detailRow(detail.kind))
            .semantics(mergeDescendants = true) {}
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Text(
            text = alnemexText(detail.kind.titleSource),
            modifier = Modifier.testTag(
                WalletV2ProtectedFundsSemantics.detailLabel(detail.kind),
            ),
            color = AlneMexMintGlow,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = alnemexText(detail.valueSource),
            modifier = Modifier.testTag(
                WalletV2ProtectedFundsSemantics.detailValue(detail.kind),
            ),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Maps each template kind to its icon for both the template rows and the live category rows, so
 * the two always match. The when has no else branch, so a new enum entry fails to compile until it
 * is mapped here.
 */
private fun protectedFundsTemplateIcon(kind: ProtectedFundsTemplateKind): ImageVector =
    when (kind) {
        ProtectedFundsTemplateKind.RecipientLock -> Icons.Filled.Person
        ProtectedFundsTemplateKind.ScheduledPayment -> Icons.Filled.DateRange
        ProtectedFundsTemplateKind.SavingsLock -> Icons.Filled.Savings
        ProtectedFundsTemplateKind.InactivityProtection -> Icons.Filled.Security
    }
