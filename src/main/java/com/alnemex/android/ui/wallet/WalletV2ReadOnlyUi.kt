/*
 * Renders a read-only wallet overview and opens the wallet's sub-screens from it. On entry it
 * loads a WalletReadOnlyOverview through WalletRepository on the IO dispatcher, or uses fixed
 * preview data when a debug preview mode is given. It then shows a network band, navigation rows
 * that experimental gates and network checks switch on, and one expandable row per compartment.
 * Sub-screens are chosen by saveable boolean flags that are checked before the main content. Each
 * sub-screen's back callback clears its own flag, which brings the user back to this list.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.wallet.KaspaNetwork
import com.alnemex.android.wallet.ProtectedFundsPreviewAvailability
import com.alnemex.android.wallet.WalletPrivateAddressAvailability
import com.alnemex.android.wallet.WalletReadOnlyCompartment
import com.alnemex.android.wallet.WalletReadOnlyCompartmentSummary
import com.alnemex.android.wallet.WalletReadOnlyOverview
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalOperation
import com.alnemex.android.wallet.ledger.PaymentExportProductEntryAvailability

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Entry composable for the read-only wallet area. The flag checks below decide whether a
 * sub-screen replaces the list. If not, the load state decides between the overview, a spinner or
 * a status text.
 */
@Composable
internal fun WalletV2ReadOnlyScreen(
    onBack: () -> Unit,
    debugPreviewMode: WalletV2ReadOnlyDebugPreviewMode? = null,
) {
    val context = LocalContext.current
    val gateResolution = LocalWalletV2ExperimentalGateResolution.current
    val newUseConfiguration = gateResolution.newUseConfiguration
    // Preview mode renders fixed data and works without a repository.
    val repository = remember(context, debugPreviewMode) {
        // Keyed on context and preview mode, so a new repository is built only when one of them
        // changes. In preview mode it stays null, and every branch below that needs a repository
        // falls back.
        if (debugPreviewMode == null) WalletRepository(context.applicationContext) else null
    }
    // Held with plain remember, so the overview is not saved across activity recreation and is
    // reloaded by the effect below.
    var overview by remember { mutableStateOf<WalletReadOnlyOverview?>(null) }
    // Starts true so the first frame shows the spinner rather than the "no active wallet" text.
    var isLoading by remember { mutableStateOf(true) }
    // Separates a failed load from a load that finished with no overview. Both leave overview
    // null, and this flag picks which message is shown.
    var didFail by remember { mutableStateOf(false) }
    // The navigation flags use rememberSaveable, so an open sub-screen survives recreation even
    // though the overview does not.
    var showPrivateReceive by rememberSaveable { mutableStateOf(false) }
    var showKns by rememberSaveable { mutableStateOf(false) }
    var showPaymentExport by rememberSaveable { mutableStateOf(false) }
    var showProtectedFunds by rememberSaveable { mutableStateOf(false) }
    // Remembered per repository, so the same suspend lambda is passed on each recomposition. In
    // preview mode this is null, and the protected-funds screen receives null.
    val protectedFundsOverviewLoader = remember(repository) {
        repository?.let { activeRepository ->
            suspend { withContext(Dispatchers.IO) { activeRepository.WalletV2ReadOnlyProtectedFundsOverviewLoader() } }
        }
    }

    // The order of these checks sets priority: protected funds, then payment export, KNS, then
    // private receive. If two flags were true, only the first is shown. The early returns remove
    // the back handler and the load effect below from composition.
    if (showProtectedFunds) {
        // Leaving this branch puts the LaunchedEffect back into composition, so it starts over and
        // reloads the overview. The old overview stays on screen until the new result arrives.
        WalletV2ProtectedFundsScreen(
            onBack = { showProtectedFunds = false },
            overviewLoader = protectedFundsOverviewLoader,
        )
        return
    }
    if (showPaymentExport) {
        WalletV2PaymentExportScreen(onBack = { showPaymentExport = false })
        return
    }
    // KNS needs both the loaded network and a repository. After recreation the overview is null
    // until reloaded, so the flag can be reset here even though the user had opened KNS.
    if (showKns) {
        val network = overview?.network
        if (network != null && repository != null) {
            WalletKnsV2Screen(repository, network, onBack = { showKns = false })
            return
        } else {
            // Writing state during composition schedules another pass. This pass goes on to render
            // the main list.
            showKns = false
        }
    }
    if (showPrivateReceive) {
        if (repository != null) {
            WalletV2PrivateReceiveScreen(
                repository = repository,
                onBack = { showPrivateReceive = false },
            )
            return
        } else {
            // Reached in preview mode, where there is no repository to pass on.
            showPrivateReceive = false
        }
    }

    // Registered only while the list itself is shown, since every sub-screen branch returns before
    // this line.
    AlneMexGestureBackHandler(onBack = onBack)

    // Restarts whenever the repository, the preview mode or the gate resolution changes. Compose
    // cancels the previous run first.
    LaunchedEffect(repository, debugPreviewMode, gateResolution) {
        isLoading = true
        didFail = false
        val debugPreviewMode = debugPreviewMode
        if (debugPreviewMode != null) {
            val previewOverview = WalletV2ReadOnlyDebugPreviewFactory.overview(debugPreviewMode)
            // Error mode still assigns the factory's overview. The failure text appears only when
            // that overview is null, because a non-null overview is always rendered first.
            didFail = debugPreviewMode == WalletV2ReadOnlyDebugPreviewMode.Error
            overview = previewOverview
            isLoading = false
            return@LaunchedEffect
        }
        // Cannot throw here: repository is null only when debugPreviewMode is non-null, and that
        // case has already returned.
        val activeRepository = requireNotNull(repository)
        // runCatching also catches CancellationException. It is rethrown so that a cancelled load,
        // on a key change or when leaving composition, is not recorded as a failure.
        val result = runCatching {
            withContext(Dispatchers.IO) { activeRepository.WalletV2ReadOnlyOverviewLoader() }
        }.onFailure { if (it is CancellationException) throw it }
        didFail = result.isFailure
        // A failure sets overview to null. A successful null result, with didFail false, shows
        // "Keine aktive Wallet".
        overview = result.getOrNull()
        isLoading = false
    }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                walletV2BackIcon()
            }
            Text(
                text = alnemexText("Wallet-Bereiche"),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                color = Color.White,
            )
        }
        // Copied into a local val so it can be smart-cast. The delegated var above cannot be
        // smart-cast.
        val currentOverview = overview
        if (currentOverview != null) {
            // Uppercases only the first character of the wire name. For example, a wire name
            // "testnet" is shown as "Testnet".
            val networkName = currentOverview.network.wireName.replaceFirstChar { character ->
                character.uppercaseChar()
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .drawBehind {
                        // The line is drawn at x = stripeWidth / 2, so a stroke of that width
                        // covers exactly 0 to 2 dp along the left edge, for the full row height.
                        val stripeWidth = 2.dp.toPx()
                        drawLine(
                            color = AlneMexMintGlow.copy(alpha = 0.72f),
                            start = Offset(stripeWidth / 2f, 0f),
                            end = Offset(stripeWidth / 2f, size.height),
                            strokeWidth = stripeWidth,
                        )
                    }
                    .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Filled.Visibility, contentDescription = null, tint = AlneMexMintGlow)
                Spacer(Modifier.width(10.dp))
                Text(
                    text = alnemexText("Nur lesen"),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                // Takes all remaining width, so the network name sits at the far end of the row.
                Spacer(Modifier.weight(1f))
                Text(
                    text = networkName,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            Spacer(Modifier.size(8.dp))
            // Visibility depends on the ProgrammableProtection configuration for the ExistingRead
            // operation.
            if (
                ProtectedFundsPreviewAvailability.isVisible(
                    gateResolution.configurationFor(
                        WalletV2ExperimentalCapability.ProgrammableProtection,
                        WalletV2ExperimentalOperation.ExistingRead,
                    ),
                    true,
                )
            ) {
                WalletV2ReadOnlyNavigationRow(
                    icon = Icons.Filled.Security,
                    title = alnemexText("Geschützte Guthaben"),
                    subtitle = alnemexText("Regeln vorab prüfen, ohne Guthaben zu bewegen."),
                    onClick = { showProtectedFunds = true },
                )
            }
            // Depends on the new-use configuration and on the network of the loaded overview, so
            // the row can differ between mainnet and testnet.
            if (
                WalletPrivateAddressAvailability.isEnabled(
                    configuration = newUseConfiguration,
                    network = currentOverview.network,
                )
            ) {
                WalletV2ReadOnlyNavigationRow(
                    icon = Icons.Filled.QrCode2,
                    title = alnemexText("Privat empfangen"),
                    subtitle = alnemexText("Neue Adresse je Anfrage"),
                    onClick = { showPrivateReceive = true },
                )
            }
            // Maps the core network to the ledger's network type. Because this `when` is an
            // expression without an else branch, any new CoreNetwork case must be handled here
            // before the code compiles.
            val exportNetwork = when (currentOverview.network) {
                CoreNetwork.Mainnet -> KaspaNetwork.Mainnet
                CoreNetwork.Testnet -> KaspaNetwork.Testnet
            }
            // `&&` short-circuits, so the export gate is consulted only when the overview reports
            // a persisted root.
            if (currentOverview.hasPersistedRoot && PaymentExportProductEntryAvailability.isVisible(
                    configuration = gateResolution.configurationFor(
                        WalletV2ExperimentalCapability.PaymentRecordsExport,
                        WalletV2ExperimentalOperation.Export,
                    ),
                    network = exportNetwork,
                )
            ) {
                WalletV2ReadOnlyNavigationRow(
                    icon = Icons.Filled.Description,
                    title = alnemexText("Zahlungsexport"),
                    subtitle = alnemexText("Erstelle einen privaten Nachweis aus lokalen Zahlungsdaten. Du entscheidest, was offengelegt wird."),
                    onClick = { showPaymentExport = true },
                )
            }
            // Unlike the rows above, this uses the gate's allows() result directly. Opening KNS
            // later also needs a repository, as checked near the top.
            if (gateResolution.allows(
                    WalletV2ExperimentalCapability.IdentityRotation,
                    WalletV2ExperimentalOperation.ExistingRead,
                )
            ) {
                WalletV2ReadOnlyNavigationRow(
                    icon = Icons.Filled.Person,
                    title = alnemexText("KNS-Identitaet"),
                    subtitle = alnemexText("Verwalte Domains und oeffentliche Profildaten fuer deine aktuelle Kommunikationsidentitaet."),
                    onClick = { showKns = true },
                )
            }
            // One row per compartment, in the order the overview lists them.
            currentOverview.compartments.forEach { compartment ->
                WalletV2ReadOnlyCompartmentRow(compartment = compartment)
            }
        } else if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = AlneMexMintGlow,
                )
            }
        } else {
            Text(
                text = alnemexText(if (didFail) "Nicht verfuegbar" else "Keine aktive Wallet"),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 40.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * A tappable list row with a leading icon, a title, a subtitle and a trailing chevron, followed by
 * an inset divider. The whole row is one button.
 */
@Composable
private fun WalletV2ReadOnlyNavigationRow(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Column {
        // The click is placed before the padding, so the padded area is also part of the touch
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .padding(horizontal = 4.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                icon,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = AlneMexMintGlow,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // A 40 dp start inset lines the divider up roughly with the text rather than the icon. The
        // same inset is used in the compartment rows.
        HorizontalDivider(
            modifier = Modifier.padding(start = 40.dp),
            color = Color.White.copy(alpha = 0.12f),
        )
    }
}

/**
 * Shows one compartment with its first address in compact form and its address count. When the
 * compartment has addresses, tapping toggles a list of all of them.
 */
@Composable
private fun WalletV2ReadOnlyCompartmentRow(
    compartment: WalletReadOnlyCompartmentSummary,
) {
    // Keyed by the compartment's wire value, so each compartment keeps its own saved state. The
    // state resets if a different compartment is composed at this position.
    var expanded by rememberSaveable(compartment.compartment.wireValue) { mutableStateOf(false) }
    val isEmpty = compartment.addresses.isEmpty()
    val title = walletV2CompartmentTitle(compartment.compartment)
    // Uses the placeholder text when the compartment has no addresses. Otherwise it uses the first
    // address in compact form, e.g. a 40-character address becomes 21 characters.
    val firstAddress = compartment.addresses.firstOrNull()?.address
        ?.let(::compactWalletV2Address)
        ?: alnemexText("Nicht eingerichtet")
    val countText = compartment.addresses.size.toString()
    // Read as one phrase by screen readers, e.g. "Zahlungen. <compact address>. 3".
    val accessibilityDescription = "$title. $firstAddress. $countText"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clearAndSetSemantics {
                contentDescription = accessibilityDescription
                if (!isEmpty) {
                    role = Role.Button
                    // Each action returns true to report that it was handled.
                    onClick {
                        expanded = !expanded
                        true
                    }
                    // Only the action that matches the current state is exposed: collapse while
                    // expanded, expand while collapsed.
                    if (expanded) {
                        collapse {
                            expanded = false
                            true
                        }
                    } else {
                        expand {
                            expanded = true
                            true
                        }
                    }
                }
            }
            .clickable(enabled = !isEmpty, role = Role.Button) { expanded = !expanded },
    ) {
        Row(
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                walletV2CompartmentIcon(compartment.compartment),
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = AlneMexMintGlow,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.White,
                )
                Text(
                    text = firstAddress,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // A fixed-size box keeps the count column the same width whether the number has one or
            // two digits.
            Box(
                modifier = Modifier.size(width = 22.dp, height = 28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = compartment.addresses.size.toString(),
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The chevron exists only for rows that can expand. It is rotated 180 degrees while
            // expanded.
            if (!isEmpty) {
                Icon(
                    Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(if (expanded) 180f else 0f),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        // Fades the full address list in and out. The divider below stays in place either way.
        AnimatedVisibility(visible = expanded, enter = fadeIn(), exit = fadeOut()) {
            Column(modifier = Modifier.fillMaxWidth().background(Color.Black)) {
                HorizontalDivider(
                    modifier = Modifier.padding(start = 40.dp),
                    color = Color.White.copy(alpha = 0.12f),
                )
                compartment.addresses.forEach { address ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Lets the user select and copy each address text.
                        SelectionContainer {
                            WalletV2ReadOnlyCompartmentAddressText(address)
                        }
                    }
                }
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(start = 40.dp),
            color = Color.White.copy(alpha = 0.12f),
        )
    }
}

/**
 * Maps each compartment to its German title and then passes it through alnemexText. The `when` is
 * exhaustive, so every compartment needs a title here.
 */
@Composable
private fun walletV2CompartmentTitle(compartment: WalletReadOnlyCompartment): String = when (compartment) {
    WalletReadOnlyCompartment.Legacy -> "Wallet"
    WalletReadOnlyCompartment.Payments -> "Zahlungen"
    WalletReadOnlyCompartment.Identity -> "Identitaet"
    WalletReadOnlyCompartment.Savings -> "Sparen"
    WalletReadOnlyCompartment.Recovery -> "Wiederherstellung"
}.let(::alnemexText)

/**
 * Icon for each compartment, shown in its row. The `when` is exhaustive in the same way as the
 * titles.
 */
private fun walletV2CompartmentIcon(compartment: WalletReadOnlyCompartment): ImageVector = when (compartment) {
    WalletReadOnlyCompartment.Legacy -> Icons.Filled.AccountBalanceWallet
    WalletReadOnlyCompartment.Payments -> Icons.Filled.CreditCard
    WalletReadOnlyCompartment.Identity -> Icons.Filled.Person
    WalletReadOnlyCompartment.Savings -> Icons.Filled.Savings
    WalletReadOnlyCompartment.Recovery -> Icons.Filled.Restore
}

/**
 * Trims first, then keeps values of up to 20 characters unchanged. Longer values become the first
 * 10 characters, three dots and the last 8 characters. For example, a 40-character address becomes
 * a 21-character string. An empty string is returned empty.
 */
private fun compactWalletV2Address(address: String): String {
    val value = address.trim()
    return if (value.length <= 20) value else "${value.take(10)}...${value.takeLast(8)}"
}
