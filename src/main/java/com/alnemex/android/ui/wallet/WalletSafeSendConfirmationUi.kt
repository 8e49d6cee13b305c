/*
 * Renders a payment review screen and drives the device-authentication step that authorizes a
 * prepared send. WalletSafeSendConfirmationFlow owns a phase state. On each authorize tap it
 * checks network availability, the prepared transaction and whether an authenticator exists, then
 * launches the authentication activity. It passes that activity's result to
 * WalletSafeSendAuthorizationCoordinator and turns the outcome into the next phase.
 * WalletSafeSendConfirmationScreen takes the phase as input and runs its own one-second clock,
 * which sets the countdown and the expired flag. The debug preview reuses the same screen with a
 * fixed presentation and a local phase that tapping authorize sets to Authorized.
 */
package com.alnemex.android.ui.wallet

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexAttention
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.ui.theme.AlneMexSky
import com.alnemex.android.wallet.WalletV2FeatureConfiguration
import com.alnemex.android.wallet.send.WalletSafeSendAuthenticationActivity
import com.alnemex.android.wallet.send.WalletSafeSendAuthorizationCoordinator
import com.alnemex.android.wallet.send.WalletSafeSendAuthorizationLedger
import com.alnemex.android.wallet.send.WalletSafeSendAuthorizationResult
import com.alnemex.android.wallet.send.WalletSafeSendAuthorizedConfirmation
import com.alnemex.android.wallet.send.WalletSafeSendAvailability
import com.alnemex.android.wallet.send.WalletSafeSendConfirmationPresentation
import com.alnemex.android.wallet.send.WalletSafeSendConfirmationText
import com.alnemex.android.wallet.send.WalletSafeSendException
import com.alnemex.android.wallet.send.WalletSafeSendFailureCode
import com.alnemex.android.wallet.send.WalletSafeSendPreparedConfirmation
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * Phases move from Idle to Disabled, Failed or Authenticating, and from Authenticating to
 * Disabled, Failed or Authorized. Failed is not in the tap guard, so a failed attempt can be
 * retried with another tap.
 */
@Composable
fun WalletSafeSendConfirmationFlow(
    prepared: WalletSafeSendPreparedConfirmation,
    configuration: WalletV2FeatureConfiguration,
    ledger: WalletSafeSendAuthorizationLedger = remember { WalletSafeSendAuthorizationLedger() },
    onAuthorized: (WalletSafeSendAuthorizedConfirmation) -> Unit,
    onCancel: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on the intent hash, so a prepared confirmation with a different hash starts again at
    // Idle, while recompositions for the same hash keep the current phase.
    val state = remember(prepared.intent.intentSha256) {
        mutableStateOf<WalletSafeSendConfirmationPhase>(WalletSafeSendConfirmationPhase.Idle)
    }
    // Results that arrive while the phase is not Authenticating are dropped, so a late or repeated
    // activity result cannot authorize twice or overwrite a final phase.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (state.value != WalletSafeSendConfirmationPhase.Authenticating) return@rememberLauncherForActivityResult
        // Only RESULT_OK counts as device authentication success; any other result code passes
        // false and the coordinator decides the outcome. Each result gets a new random operation
        // id and the current time, while the same ledger instance is shared by every call from
        // this flow.
        val authorization = WalletSafeSendAuthorizationCoordinator.authorize(
            configuration = configuration,
            prepared = prepared,
            deviceAuthenticationSucceeded = result.resultCode == android.app.Activity.RESULT_OK,
            operationId = UUID.randomUUID().toString(),
            nowMillis = System.currentTimeMillis(),
            ledger = ledger,
        )
        // The when is exhaustive over the three result kinds, so a new result kind must be mapped
        // here.
        state.value = when (authorization) {
            WalletSafeSendAuthorizationResult.Disabled -> WalletSafeSendConfirmationPhase.Disabled
            is WalletSafeSendAuthorizationResult.Failure -> WalletSafeSendConfirmationPhase.Failed(authorization.code)
            is WalletSafeSendAuthorizationResult.Authorized -> {
                // The callback runs before the phase becomes Authorized, inside the same result
                // handler.
                onAuthorized(authorization.value)
                WalletSafeSendConfirmationPhase.Authorized
            }
        }
    }
    // The screen only reads the phase; every change to it happens in this function's lambdas and
    // in the launcher callback.
    WalletSafeSendConfirmationScreen(
        presentation = prepared.presentation,
        phase = state.value,
        onAuthorize = {
            if (
                state.value == WalletSafeSendConfirmationPhase.Authenticating ||
                state.value == WalletSafeSendConfirmationPhase.Authorized ||
                state.value == WalletSafeSendConfirmationPhase.Disabled
            ) return@WalletSafeSendConfirmationScreen
            val nowMillis = System.currentTimeMillis()
            if (!WalletSafeSendAvailability.isEnabled(configuration, prepared.intent.network)) {
                // Availability is checked again on every tap, so a network that gets switched off
                // after preparation ends in Disabled, which then blocks further taps.
                state.value = WalletSafeSendConfirmationPhase.Disabled
                return@WalletSafeSendConfirmationScreen
            }
            runCatching {
                // The time is read once per tap and used for validation. Any throwable becomes
                // Failed: a WalletSafeSendException keeps its own code, and any other error is
                // reported as PreparedTransactionMismatch.
                WalletSafeSendAuthorizationCoordinator.validatePrepared(prepared, nowMillis)
            }.onFailure { error ->
                state.value = WalletSafeSendConfirmationPhase.Failed(
                    (error as? WalletSafeSendException)?.code
                        ?: WalletSafeSendFailureCode.PreparedTransactionMismatch,
                )
                return@WalletSafeSendConfirmationScreen
            }
            if (!WalletSafeSendAuthenticationActivity.isAvailable(context)) {
                // Checked before the phase leaves Idle or Failed, so a missing authenticator never
                // leaves the flow stuck in Authenticating.
                state.value = WalletSafeSendConfirmationPhase.Failed(WalletSafeSendFailureCode.AuthenticationUnavailable)
                return@WalletSafeSendConfirmationScreen
            }
            state.value = WalletSafeSendConfirmationPhase.Authenticating
            runCatching {
                // The phase is set to Authenticating before launching so that the result
                // callback's guard accepts the answer. If launch throws, the phase drops to Failed
                // instead of staying busy.
                launcher.launch(WalletSafeSendAuthenticationActivity.intent(context))
            }.onFailure {
                state.value = WalletSafeSendConfirmationPhase.Failed(WalletSafeSendFailureCode.AuthenticationUnavailable)
            }
        },
        onCancel = onCancel,
    )
}

/**
 * Needs no coordinator, ledger or device authentication: tapping authorize sets Authorized
 * directly and back calls onBack.
 */
@Composable
fun WalletSafeSendConfirmationDebugPreviewScreen(
    onBack: () -> Unit,
) {
    // Remembered once, so the countdown runs from 1:00 down to 0:00 over the preview's lifetime,
    // and then the button turns off. The total debit equals amount plus fee: 123,456,789 + 2,642 =
    // 123,459,431.
    val expiresAtMillis = remember { System.currentTimeMillis() + 60_000L }
    val state = remember {
        mutableStateOf<WalletSafeSendConfirmationPhase>(WalletSafeSendConfirmationPhase.Idle)
    }
    WalletSafeSendConfirmationScreen(
        presentation = WalletSafeSendConfirmationPresentation(
            transactionFingerprintSha256 =
                "f68caf07ba3701527e69781a60cc08aab279a8efd0f2ad966c33997eff497dc0",
            recipientAddressFingerprintSha256 =
                "13341ae139ab2c1a60ff4f73e538b6b48aabb1ea4faf4c92d8a336ca05996723",
            recipientScriptFingerprintSha256 =
                "5a543ab0fa4b3700671d522cfffd7b2e366ef5cf7959c7883ac5088e5e98b585",
            recipientCommitmentSha256 =
                "b66920a1b90517556be67a13afa2220be31af9bb2662399312eb447db06ab4c1",
            recipientAmountSompi = 123_456_789L,
            feeSompi = 2_642L,
            totalDebitSompi = 123_459_431L,
            inputCount = 2,
            linksPreviouslySeparatedFunds = false,
            expiresAtMillis = expiresAtMillis,
        ),
        phase = state.value,
        onAuthorize = { state.value = WalletSafeSendConfirmationPhase.Authorized },
        onCancel = onBack,
    )
}

/**
 * Holds no authorization logic; it derives the expired and busy flags and forwards taps to the
 * caller's callbacks.
 */
@Composable
private fun WalletSafeSendConfirmationScreen(
    presentation: WalletSafeSendConfirmationPresentation,
    phase: WalletSafeSendConfirmationPhase,
    onAuthorize: () -> Unit,
    onCancel: () -> Unit,
) {
    // A single toggle shared by all three fingerprint rows, so they always switch between compact
    // and grouped form together.
    val verboseFingerprints = remember { mutableStateOf(false) }
    // Reset to the current time whenever the expiry changes, so a new presentation does not
    // briefly show a stale countdown.
    val nowMillis = remember(presentation.expiresAtMillis) {
        mutableStateOf(System.currentTimeMillis())
    }
    // Ticks once per second until the effect leaves composition or the expiry key changes, since
    // delay is cancellable. Each tick recomposes the countdown and the expired check.
    LaunchedEffect(presentation.expiresAtMillis) {
        while (true) {
            nowMillis.value = System.currentTimeMillis()
            delay(1_000)
        }
    }
    // Expiry is inclusive: when nowMillis equals expiresAtMillis the confirmation already counts
    // as expired.
    val expired = nowMillis.value >= presentation.expiresAtMillis
    // Busy only while Authenticating; both the back gesture and the header back button are off
    // then, so the screen cannot be left while the activity result is pending.
    val operationBusy = phase == WalletSafeSendConfirmationPhase.Authenticating
    AlneMexGestureBackHandler(
        enabled = !operationBusy,
        onBack = onCancel,
    )
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            SafeSendHeader(
                enabled = !operationBusy,
                onBack = onCancel,
            )
            // The weighted scroll area takes the remaining height, which keeps the divider and
            // authorize button pinned at the bottom however long the details get.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                // alnemexText receives the German source string. Metric and fingerprint labels are
                // passed untranslated and translated inside their rows.
                Text(
                    text = alnemexText("Empfängerbetrag"),
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = AlneMexSky,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // The amount string is shown as formatted, with the unit appended; it does not go
                // through alnemexText.
                Text(
                    text = "${formatWalletV2Sompi(presentation.recipientAmountSompi)} KAS",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp, bottom = 20.dp),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                SafeSendMetricRow(
                    label = "Netzwerkgebühr",
                    value = "${formatWalletV2Sompi(presentation.feeSompi)} KAS",
                    highlight = false,
                )
                // The only highlighted metric, drawn in the accent color and bold so the total
                // stands out from amount and fee.
                SafeSendMetricRow(
                    label = "Gesamtbelastung",
                    value = "${formatWalletV2Sompi(presentation.totalDebitSompi)} KAS",
                    highlight = true,
                )
                SafeSendMetricRow(
                    label = "Eingaben",
                    value = presentation.inputCount.toString(),
                    highlight = false,
                )
                // Recomputed on every clock tick from the same nowMillis that drives the expired
                // flag, so the text and the button state stay consistent.
                SafeSendMetricRow(
                    label = "Gültig für",
                    value = safeSendRemainingText(
                        expiresAtMillis = presentation.expiresAtMillis,
                        nowMillis = nowMillis.value,
                    ),
                    highlight = false,
                )
                // The padding modifier is passed in so the privacy block gets spacing above and
                // below without changing its own layout.
                SafeSendPrivacyStatus(
                    linksPreviouslySeparatedFunds = presentation.linksPreviouslySeparatedFunds,
                    modifier = Modifier.padding(vertical = 16.dp),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = Icons.Filled.Tag,
                        contentDescription = null,
                        modifier = Modifier.size(19.dp),
                        tint = Color.White,
                    )
                    Text(
                        text = alnemexText("Sicherheitsdetails"),
                        modifier = Modifier.padding(start = 8.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.weight(1f))
                    // Flipping the state recomposes all three fingerprint rows; the label receives
                    // the state object itself.
                    TextButton(onClick = { verboseFingerprints.value = !verboseFingerprints.value }) {
                        SafeSendDetailsToggleLabel(verboseFingerprints)
                    }
                }
                // The rows come in this order: address, script, transaction.
                SafeSendFingerprintRow(
                    label = "Adress-Fingerprint",
                    value = presentation.recipientAddressFingerprintSha256,
                    showsDetails = verboseFingerprints.value,
                )
                SafeSendFingerprintRow(
                    label = "Script-Fingerprint",
                    value = presentation.recipientScriptFingerprintSha256,
                    showsDetails = verboseFingerprints.value,
                )
                SafeSendFingerprintRow(
                    label = "Transaktions-Fingerprint",
                    value = presentation.transactionFingerprintSha256,
                    showsDetails = verboseFingerprints.value,
                )
                // Placed inside the scrolling column, so a long failure message scrolls with the
                // details instead of pushing the button away.
                SafeSendStatus(
                    phase = phase,
                    expired = expired,
                )
            }
            HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
            // The enabled condition repeats the tap guard in WalletSafeSendConfirmationFlow and
            // also checks expiry; Idle and Failed are the only phases that keep it enabled before
            // expiry.
            Button(
                onClick = onAuthorize,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .heightIn(min = 50.dp),
                enabled = !expired &&
                    phase != WalletSafeSendConfirmationPhase.Authenticating &&
                    phase != WalletSafeSendConfirmationPhase.Authorized &&
                    phase != WalletSafeSendConfirmationPhase.Disabled,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = AlneMexMintGlow,
                    contentColor = Color.Black,
                    disabledContainerColor = AlneMexMintGlow.copy(alpha = 0.38f),
                    disabledContentColor = Color.Black.copy(alpha = 0.58f),
                ),
            ) {
                // The label depends only on the phase, not on expiry.
                SafeSendAuthorizeLabel(phase)
            }
        }
    }
}

/**
 * Back is turned off through enabled rather than hidden, so the header layout stays the same while
 * busy.
 */
@Composable
private fun SafeSendHeader(
    enabled: Boolean,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, enabled = enabled) {
            AlneMexTopBarBackIcon()
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = alnemexText("Zahlung prüfen"),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = alnemexText("Prüfe Betrag, Gebühr und Fingerprints vor der Freigabe."),
                color = AlneMexSky.copy(alpha = 0.78f),
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(
            imageVector = Icons.Filled.Security,
            contentDescription = null,
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .size(22.dp),
            tint = AlneMexMintGlow,
        )
    }
    HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
}

/**
 * The label goes through alnemexText here, and the value is shown exactly as given.
 */
@Composable
private fun SafeSendMetricRow(
    label: String,
    value: String,
    highlight: Boolean = false,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = alnemexText(label),
            color = AlneMexSky.copy(alpha = 0.82f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.weight(1f))
        Text(
            text = value,
            color = if (highlight) AlneMexMintGlow else Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (highlight) FontWeight.Bold else FontWeight.SemiBold,
            textAlign = TextAlign.End,
        )
    }
    HorizontalDivider(color = Color.White.copy(alpha = 0.10f))
}

@Composable
private fun SafeSendPrivacyStatus(
    linksPreviouslySeparatedFunds: Boolean,
    modifier: Modifier = Modifier,
) {
    // Linking previously separated funds switches the stripe, icon and tint to the attention
    // color; otherwise mint is used.
    val accent = if (linksPreviouslySeparatedFunds) AlneMexAttention else AlneMexMintGlow
    Row(
        modifier = modifier
            .fillMaxWidth()
            .drawBehind {
                // The line sits at x equal to half the stroke width, so the 2 dp stroke spans
                // exactly 0 to 2 dp on the left edge; the 13 dp start padding keeps the icon clear
                // of it.
                val stripeWidth = 2.dp.toPx()
                drawLine(
                    color = accent.copy(alpha = 0.72f),
                    start = Offset(stripeWidth / 2f, 0f),
                    end = Offset(stripeWidth / 2f, size.height),
                    strokeWidth = stripeWidth,
                )
            }
            .padding(start = 13.dp, top = 11.dp, end = 4.dp, bottom = 11.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            imageVector = if (linksPreviouslySeparatedFunds) {
                Icons.Filled.Link
            } else {
                Icons.Filled.Security
            },
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = accent,
        )
        Text(
            text = alnemexText(
                if (linksPreviouslySeparatedFunds) {
                    "Diese Zahlung verbindet zuvor getrennte Guthaben."
                } else {
                    "Privatsphäre bleibt getrennt."
                },
            ),
            modifier = Modifier.padding(start = 11.dp),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The text inside SelectionContainer can be selected and copied in either display form.
 */
@Composable
private fun SafeSendFingerprintRow(
    label: String,
    value: String,
    showsDetails: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(
            text = alnemexText(label),
            color = AlneMexSky.copy(alpha = 0.78f),
            style = MaterialTheme.typography.labelSmall,
            fontWeight = FontWeight.SemiBold,
        )
        SelectionContainer {
            Text(
                text = if (showsDetails) {
                    safeSendGroupedFingerprint(value)
                } else {
                    safeSendCompactFingerprint(value)
                },
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
    HorizontalDivider(color = Color.White.copy(alpha = 0.10f))
}

/**
 * Checks run in priority order: expiry beats every phase, so an Authorized confirmation that later
 * expires shows the expiry message.
 */
@Composable
private fun SafeSendStatus(
    phase: WalletSafeSendConfirmationPhase,
    expired: Boolean,
) {
    val status: String? = when {
        expired -> "Die Zahlungsprüfung ist abgelaufen. Bitte neu vorbereiten."
        phase == WalletSafeSendConfirmationPhase.Authorized -> "Zahlung freigegeben."
        phase == WalletSafeSendConfirmationPhase.Disabled -> "Sicheres Senden ist für dieses Netzwerk nicht aktiviert."
        // Failure texts come from WalletSafeSendConfirmationText as source strings and are
        // translated below like the other messages.
        phase is WalletSafeSendConfirmationPhase.Failed -> WalletSafeSendConfirmationText.failureSource(phase.code)
        else -> null
    }
    // While the row animates out, status is already null, so the text falls back to an empty
    // string instead of failing.
    AnimatedVisibility(visible = status != null) {
        // Success needs both Authorized and not expired; every other visible status uses the
        // warning icon and attention color.
        val successful = !expired && phase == WalletSafeSendConfirmationPhase.Authorized
        val accent = if (successful) AlneMexMintGlow else AlneMexAttention
        Row(
            modifier = Modifier.padding(top = 16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                imageVector = if (successful) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = accent,
            )
            Text(
                text = status?.let { alnemexText(it) }.orEmpty(),
                modifier = Modifier.padding(start = 9.dp),
                color = accent,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/**
 * Formats the time left as minutes and zero-padded seconds, rounding up to whole seconds.
 */
private fun safeSendRemainingText(
    expiresAtMillis: Long,
    nowMillis: Long,
): String {
    // Negative differences clamp to zero before rounding up. For example, 59,001 ms gives (59,001
    // + 999) / 1,000 = 60 seconds, shown as 1:00; 1 ms gives 0:01; and 0 or less gives 0:00.
    val totalSeconds = ((expiresAtMillis - nowMillis).coerceAtLeast(0L) + 999L) / 1_000L
    // Locale.ROOT keeps the digits and format the same whatever the device locale.
    return String.format(Locale.ROOT, "%d:%02d", totalSeconds / 60L, totalSeconds % 60L)
}

/**
 * Strings of up to 20 characters are returned unchanged. Longer ones keep the first 8 and last 8
 * characters around "...", so a 64-character hex digest becomes 19 characters.
 */
private fun safeSendCompactFingerprint(value: String): String =
    if (value.length <= 20) value else "${value.take(8)}...${value.takeLast(8)}"

/**
 * Splits the string into groups of four characters separated by spaces; a 64-character digest
 * gives 16 groups, and a length that is not a multiple of four leaves a shorter last group.
 */
private fun safeSendGroupedFingerprint(value: String): String =
    value.chunked(4).joinToString(" ")
