/*
 * Draws a full-screen, three-stage mainnet funding review (Review, Confirmation, Complete) in
 * Compose. One GuardedMainnetFundingReviewState lives in remembered state on the screen. Its stage
 * picks the header title and icon, the scrolling body and the action button label. Checkbox
 * toggles in the Review body go up through callbacks into withAcknowledgement. The action bar
 * moves the stage forward through advanceToConfirmation and completeReview, and on Complete it
 * closes the screen. The back gesture and the header button share one handler: from Confirmation
 * it returns to Review, and from any other stage it calls onClose. All figures and texts on screen
 * come from the draft, formatted by its kasText and compactDestination members.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.selection.toggleable

import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.R
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.wallet.GuardedMainnetFundingAcknowledgement
import com.alnemex.android.wallet.GuardedMainnetFundingReviewDraft
import com.alnemex.android.wallet.GuardedMainnetFundingReviewStage
import com.alnemex.android.wallet.GuardedMainnetFundingReviewState

/**
 * Entry composable for the flow. When the caller passes no draft, the
 * GuardedMainnetFundingReviewDraft.debugFixture value is shown. The caller owns leaving the screen
 * through onClose, while this function owns every stage change in between.
 */
@Composable
fun WalletV2GuardedMainnetFundingReviewScreen(
    initialStage: GuardedMainnetFundingReviewStage,
    onClose: () -> Unit,
    draft: GuardedMainnetFundingReviewDraft = GuardedMainnetFundingReviewDraft.debugFixture,
) {
    // Keyed on initialStage: recompositions with the same stage keep the acknowledgements and
    // progress. Passing a different initialStage builds a fresh state and drops both. The state is
    // held only in the composition through remember.
    var reviewState by remember(initialStage) {
        mutableStateOf(GuardedMainnetFundingReviewState(stage = initialStage))
    }
    // A single lambda serves both the system back gesture and the header icon, so the two always
    // behave the same. Confirmation steps back to Review through returnToReview. Review and
    // Complete leave the screen.
    val back = {
        if (reviewState.stage == GuardedMainnetFundingReviewStage.Confirmation) {
            reviewState = reviewState.returnToReview()
        } else {
            onClose()
        }
    }
    // Registers the same back lambda as the gesture callback, so the gesture follows the header
    // button's stage rules.
    AlneMexGestureBackHandler(onBack = back)

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black,
    ) {
        // The outer column stacks the header, the scrolling body and the action bar from top to
        // bottom.
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            GuardedFundingHeader(
                stage = reviewState.stage,
                onBack = back,
            )
            // weight(1f) gives the body all the height left between the header and the action bar.
            // This keeps the bar pinned at the bottom while only the body scrolls. Because padding
            // comes after verticalScroll, the 20dp/18dp inset scrolls together with the content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The body content switches on the current stage. The 20dp spacedBy of this column
                // separates each sibling that the stage composable emits.
                when (reviewState.stage) {
                    GuardedMainnetFundingReviewStage.Review -> GuardedFundingReviewContent(
                        draft = draft,
                        reviewState = reviewState,
                        onAcknowledgementChange = { acknowledgement, checked ->
                            reviewState = reviewState.withAcknowledgement(acknowledgement, checked)
                        },
                    )
                    GuardedMainnetFundingReviewStage.Confirmation -> GuardedFundingConfirmationContent(
                        draft = draft,
                    )
                    GuardedMainnetFundingReviewStage.Complete -> GuardedFundingCompleteContent()
                }
            }
            // Only the Review stage gates the button, and there it follows canAdvance. For
            // example, Review with canAdvance false gives a disabled button, while Confirmation
            // and Complete are always enabled.
            GuardedFundingActionBar(
                stage = reviewState.stage,
                enabled = reviewState.stage != GuardedMainnetFundingReviewStage.Review ||
                    reviewState.canAdvance,
                onAction = {
                    reviewState = when (reviewState.stage) {
                        GuardedMainnetFundingReviewStage.Review -> reviewState.advanceToConfirmation()
                        GuardedMainnetFundingReviewStage.Confirmation -> reviewState.completeReview()
                        // The when result is written back to reviewState. So the Complete branch
                        // calls onClose and then returns the unchanged state, which makes the
                        // assignment a no-op.
                        GuardedMainnetFundingReviewStage.Complete -> {
                            onClose()
                            reviewState
                        }
                    }
                },
            )
        }
    }
}

/**
 * Top bar with a leading icon button, the stage title as an accessibility heading and a MAINNET
 * pill, followed by a divider.
 */
@Composable
private fun GuardedFundingHeader(
    stage: GuardedMainnetFundingReviewStage,
    onBack: () -> Unit,
) {
    // A stage-specific title string. The Complete title reuses the same resource that the Complete
    // body shows as its own heading.
    val title = when (stage) {
        GuardedMainnetFundingReviewStage.Review -> stringResource(R.string.wallet_guarded_funding_review_title)
        GuardedMainnetFundingReviewStage.Confirmation -> stringResource(R.string.wallet_guarded_funding_confirm_title)
        GuardedMainnetFundingReviewStage.Complete -> stringResource(R.string.wallet_guarded_funding_complete_title)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(
                imageVector = if (stage == GuardedMainnetFundingReviewStage.Confirmation) {
                    Icons.AutoMirrored.Filled.ArrowBack
                } else {
                    Icons.Filled.Close
                },
                contentDescription = when (stage) {
                    // The content description follows the same stage split as the icon.
                    // Confirmation uses an alnemexText label, Complete the close-action string and
                    // Review the common cancel string.
                    GuardedMainnetFundingReviewStage.Confirmation -> alnemexText("Zurueck")
                    GuardedMainnetFundingReviewStage.Complete -> stringResource(R.string.wallet_guarded_funding_close_action)
                    else -> stringResource(R.string.common_cancel)
                },
                tint = Color.White,
            )
        }
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // The tinted surface is at least 96dp wide, so the pill keeps a stable footprint whatever
        // the width of the title beside it.
        Surface(
            modifier = Modifier.widthIn(min = 96.dp),
            shape = RoundedCornerShape(6.dp),
            color = Color.White.copy(alpha = 0.07f),
        ) {
            // The label is fixed, not taken from a string resource. The same string goes to
            // semanticLabel, so screen readers announce it as shown.
            AlneMexStatusPill(
                text = "MAINNET",
                tone = AlneMexStatusTone.Warning,
                modifier = Modifier.padding(6.dp),
                semanticLabel = "MAINNET",
            )
        }
    }
    HorizontalDivider(color = Color.White.copy(alpha = 0.14f))
}

/**
 * Review body: amount, risk notice, detail rows, privacy notice, acknowledgement checkboxes and
 * the read-only notice. It emits siblings straight into the caller's scrolling column, which
 * spaces them 20dp apart.
 */
@Composable
private fun GuardedFundingReviewContent(
    draft: GuardedMainnetFundingReviewDraft,
    reviewState: GuardedMainnetFundingReviewState,
    onAcknowledgementChange: (
        GuardedMainnetFundingAcknowledgement,
        Boolean,
    ) -> Unit,
) {
    Text(
        text = stringResource(R.string.wallet_guarded_funding_review_intro),
        color = Color.White.copy(alpha = 0.78f),
        style = MaterialTheme.typography.bodyLarge,
    )
    // The large figure is amountSompi alone. The fee and the total debit appear only in the detail
    // rows below, where the total is emphasized.
    GuardedFundingAmount(
        value = draft.kasText(draft.amountSompi),
        label = alnemexText("Betrag"),
    )
    // The amber colour tints both the warning icon and the notice's two dividers.
    GuardedFundingNotice(
        vector = Icons.Filled.Warning,
        color = Color(0xFFFFB14A),
        title = stringResource(R.string.wallet_guarded_funding_risk_title),
        message = stringResource(R.string.wallet_guarded_funding_risk_body),
    )
    // This column has no spacing of its own. The rows are separated only by their 11dp vertical
    // padding and the divider each one draws.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GuardedFundingDetailRow(label = alnemexText("Netzwerk"), value = draft.networkName)
        GuardedFundingDetailRow(label = alnemexText("Betrag"), value = draft.kasText(draft.amountSompi))
        // Each sompi value goes through the draft's kasText. Amount, fee and total are each
        // formatted separately, not added up here.
        GuardedFundingDetailRow(label = alnemexText("Netzwerkgebühr"), value = draft.kasText(draft.feeSompi))
        GuardedFundingDetailRow(
            label = stringResource(R.string.wallet_guarded_funding_total_label),
            value = draft.kasText(draft.totalDebitSompi),
            emphasized = true,
        )
        GuardedFundingDetailRow(
            label = stringResource(R.string.wallet_guarded_funding_protection_label),
            value = alnemexText(draft.template.titleSource),
        )
        // monospace = true makes GuardedFundingDetailRow always stack the recipient label above
        // the value, whatever the font scale.
        GuardedFundingDetailRow(
            label = stringResource(R.string.wallet_guarded_funding_recipient_label),
            value = draft.compactDestination,
            monospace = true,
        )
        // The recovery and cancellation texts come from the draft but go through alnemexText like
        // the literal labels.
        GuardedFundingDetailRow(label = alnemexText("Wiederherstellung"), value = alnemexText(draft.recoverySource))
        GuardedFundingDetailRow(label = alnemexText("Abbruch"), value = alnemexText(draft.cancellationSource))
    }
    GuardedFundingNotice(
        vector = Icons.Filled.Link,
        color = AlneMexMintGlow,
        title = null,
        message = stringResource(R.string.wallet_guarded_funding_privacy_body),
    )
    // The acknowledgement checkboxes are grouped here, one row for each enum constant.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The loop runs over every enum constant in declaration order, so a new acknowledgement
        // constant shows up here as a row at once. It also needs a branch in the exhaustive when
        // of GuardedFundingAcknowledgementRow, or compilation fails. A row is checked exactly when
        // the state's acknowledgements contain its constant.
        GuardedMainnetFundingAcknowledgement.entries.forEach { acknowledgement ->
            val checked = reviewState.acknowledgements.contains(acknowledgement)
            GuardedFundingAcknowledgementRow(
                acknowledgement = acknowledgement,
                checked = checked,
                onCheckedChange = { nextChecked ->
                    onAcknowledgementChange(acknowledgement, nextChecked)
                },
            )
        }
    }
    // The read-only notice closes the Review body. The Confirmation body ends with it too.
    GuardedFundingNoMutationNotice()
}

/**
 * Confirmation body: the total debit as the hero figure in the mint colour, plus a subset of the
 * Review rows. Network, amount and fee are left out, there are no checkboxes, and a lock notice
 * follows the rows.
 */
@Composable
private fun GuardedFundingConfirmationContent(draft: GuardedMainnetFundingReviewDraft) {
    Text(
        text = stringResource(R.string.wallet_guarded_funding_confirm_body),
        color = Color.White.copy(alpha = 0.78f),
        style = MaterialTheme.typography.bodyLarge,
    )
    GuardedFundingAmount(
        value = draft.kasText(draft.totalDebitSompi),
        label = stringResource(R.string.wallet_guarded_funding_total_label),
        color = AlneMexMintGlow,
    )
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        GuardedFundingDetailRow(
            label = stringResource(R.string.wallet_guarded_funding_protection_label),
            value = alnemexText(draft.template.titleSource),
        )
        GuardedFundingDetailRow(
            label = stringResource(R.string.wallet_guarded_funding_recipient_label),
            value = draft.compactDestination,
            monospace = true,
        )
        GuardedFundingDetailRow(label = alnemexText("Wiederherstellung"), value = alnemexText(draft.recoverySource))
        GuardedFundingDetailRow(label = alnemexText("Abbruch"), value = alnemexText(draft.cancellationSource))
    }
    GuardedFundingNotice(
        vector = Icons.Filled.Lock,
        color = AlneMexMintGlow,
        title = null,
        message = stringResource(R.string.wallet_guarded_funding_auth_notice),
    )
    GuardedFundingNoMutationNotice()
}

/**
 * Complete body: a centered icon, heading and body text. The 44dp top padding pushes the group
 * down from the top of the scroll area.
 */
@Composable
private fun GuardedFundingCompleteContent() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 44.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decorative (null contentDescription). The heading below carries the meaning
        // for screen readers.
        Icon(
            imageVector = Icons.Filled.Security,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = AlneMexMintGlow,
        )
        Text(
            text = stringResource(R.string.wallet_guarded_funding_complete_title),
            modifier = Modifier.semantics { heading() },
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            text = stringResource(R.string.wallet_guarded_funding_complete_body),
            color = Color.White.copy(alpha = 0.78f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Hero figure: a small muted label above a large, centered value. The value colour defaults to
 * white, and Confirmation passes the mint colour.
 */
@Composable
private fun GuardedFundingAmount(
    value: String,
    label: String,
    color: Color = Color.White,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.62f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
        Text(
            text = value,
            color = color,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge,
        )
    }
}

/**
 * A notice band with dividers above and below, an icon at left and text at right. The given colour
 * tints the icon and both dividers, the top one at alpha 0.45 and the bottom at 0.24.
 */
@Composable
private fun GuardedFundingNotice(
    vector: ImageVector,
    color: Color,
    title: String?,
    message: String,
) {
    Column {
        HorizontalDivider(color = color.copy(alpha = 0.45f))
        Row(
            modifier = Modifier.padding(vertical = 14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            Icon(
                imageVector = vector,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = color,
            )
            // weight(1f) lets the text column take the width left after the 24dp icon and the 11dp
            // gap, so long messages wrap instead of pushing the icon.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // A null title emits nothing, so the 4dp spacing only applies when both texts are
                // present.
                title?.let {
                    Text(
                        text = it,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        HorizontalDivider(color = color.copy(alpha = 0.24f))
    }
}

/**
 * A labelled value row that ends with a divider every time, including after the last row in a
 * group.
 */
@Composable
private fun GuardedFundingDetailRow(
    label: String,
    value: String,
    emphasized: Boolean = false,
    monospace: Boolean = false,
) {
    // Monospace values and large font scales get label and value stacked.
    val stacked = monospace || LocalConfiguration.current.fontScale >= 1.6f
    // The stacked form is used at fontScale 1.6 and above, or when monospace is set. For example,
    // a non-monospace row stays side by side at 1.5, while at 1.6 the label sits above the value.
    if (stacked) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 11.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GuardedFundingDetailLabel(label)
            GuardedFundingDetailValue(value, emphasized, monospace)
        }
    } else {
        // The label is measured first at its natural width. The Spacer (weight 1) and the value
        // (weight 1.25) then split what remains after the two 16dp gaps. For example, with a 320dp
        // row and a 100dp label, 188dp remains: about 84dp goes to the spacer and 104dp to the
        // end-aligned value.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 11.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            GuardedFundingDetailLabel(label)
            Spacer(Modifier.weight(1f))
            GuardedFundingDetailValue(
                value = value,
                emphasized = emphasized,
                monospace = monospace,
                textAlign = TextAlign.End,
                modifier = Modifier.weight(1.25f),
            )
        }
    }
    // The divider is drawn after both layouts, so stacked and side-by-side rows look alike in a
    // list.
    HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
}

@Composable
private fun GuardedFundingDetailLabel(label: String) {
    Text(
        text = label,
        color = Color.White.copy(alpha = 0.62f),
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A value text. emphasized switches it to the mint colour in bold, otherwise it is white semibold.
 * monospace only changes the font family. textAlign and modifier let the side-by-side layout
 * end-align and weight the text.
 */
@Composable
private fun GuardedFundingDetailValue(
    value: String,
    emphasized: Boolean,
    monospace: Boolean,
    textAlign: TextAlign = TextAlign.Start,
    modifier: Modifier = Modifier,
) {
    Text(
        text = value,
        modifier = modifier,
        color = if (emphasized) AlneMexMintGlow else Color.White,
        fontWeight = if (emphasized) FontWeight.Bold else FontWeight.SemiBold,
        fontFamily = if (monospace) FontFamily.Monospace else FontFamily.Default,
        textAlign = textAlign,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * A checkbox row for one acknowledgement. The label string is picked by an exhaustive when over
 * the enum.
 */
@Composable
private fun GuardedFundingAcknowledgementRow(
    acknowledgement: GuardedMainnetFundingAcknowledgement,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    val label = when (acknowledgement) {
        GuardedMainnetFundingAcknowledgement.Destination -> stringResource(
            R.string.wallet_guarded_funding_ack_destination,
        )
        GuardedMainnetFundingAcknowledgement.Timing -> stringResource(
            R.string.wallet_guarded_funding_ack_timing,
        )
        GuardedMainnetFundingAcknowledgement.Privacy -> stringResource(
            R.string.wallet_guarded_funding_ack_privacy,
        )
    }
    // The whole row is the toggle target, with Role.Checkbox, and has a minimum height of 48dp, so
    // a tap anywhere on the label flips the value. Because toggleable comes before padding, the
    // 8dp vertical padding is inside the clickable area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                role = Role.Checkbox,
                onValueChange = onCheckedChange,
            )
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onCheckedChange = null keeps the checkbox from handling clicks itself. Taps fall through
        // to the row's toggleable, so there is one accessibility node and one callback per toggle.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            colors = CheckboxDefaults.colors(
                checkedColor = AlneMexMintGlow,
                uncheckedColor = Color.White.copy(alpha = 0.62f),
                checkmarkColor = Color.Black,
            ),
        )
        Text(
            text = label,
            modifier = Modifier
                .weight(1f)
                .padding(top = 3.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
}

/**
 * A muted note at the end of both the Review and Confirmation bodies, using the
 * wallet_guarded_funding_not_authorization string next to a visibility icon.
 */
@Composable
private fun GuardedFundingNoMutationNotice() {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        Icon(
            imageVector = Icons.Filled.Visibility,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White.copy(alpha = 0.72f),
        )
        Text(
            text = stringResource(R.string.wallet_guarded_funding_not_authorization),
            color = Color.White.copy(alpha = 0.72f),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The bottom action bar: a divider above a full-width button whose label follows the stage. The
 * screen decides enabled and onAction.
 */
@Composable
private fun GuardedFundingActionBar(
    stage: GuardedMainnetFundingReviewStage,
    enabled: Boolean,
    onAction: () -> Unit,
) {
    val text = when (stage) {
        GuardedMainnetFundingReviewStage.Review -> stringResource(R.string.wallet_guarded_funding_review_action)
        GuardedMainnetFundingReviewStage.Confirmation -> stringResource(R.string.wallet_guarded_funding_confirm_action)
        GuardedMainnetFundingReviewStage.Complete -> stringResource(R.string.wallet_guarded_funding_close_action)
    }
    Column {
        HorizontalDivider(color = Color.White.copy(alpha = 0.14f))
        // Padding comes before heightIn, so the 52dp minimum applies to the button itself, inside
        // the 20dp/12dp inset. When disabled, a translucent white container with dimmed black text
        // replaces the mint colour.
        Button(
            onClick = onAction,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp)
                .heightIn(min = 52.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AlneMexMintGlow,
                contentColor = Color.Black,
                disabledContainerColor = Color.White.copy(alpha = 0.22f),
                disabledContentColor = Color.Black.copy(alpha = 0.62f),
            ),
        ) {
            Text(
                text = text,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
