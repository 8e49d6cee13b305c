/*
 * Builds the KNS management screen around one session, created on the IO dispatcher when the
 * screen enters composition. Until the session exists a loading state shows; a null result shows
 * an unavailable message instead. Once a session is present, the controller's state flow drives
 * the rest: recovery buttons for pending reveals, domain chips from the separately loaded profile,
 * and then either the consent panel for a prepared write or the action form that calls prepare.
 * Confirming consent goes through a device-credential authenticator, whose prompt is launched by
 * an activity-result launcher bound in a DisposableEffect. Presentation and product failures map
 * to fixed texts through two functions.
 */
package com.alnemex.android.ui.wallet

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.profile.KnsDomainInfo
import com.alnemex.android.profile.KnsProfileFieldKey
import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.settings.AlneMexDeviceProtectionSettingsStore
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.kns.WalletKnsV2Action
import com.alnemex.android.wallet.kns.WalletKnsV2DomainQuote
import com.alnemex.android.wallet.kns.WalletKnsV2Phase
import com.alnemex.android.wallet.kns.WalletKnsV2PresentationException
import com.alnemex.android.wallet.kns.WalletKnsV2PresentationFailure
import com.alnemex.android.wallet.kns.WalletKnsV2ProductFailure
import com.alnemex.android.wallet.kns.WalletKnsV2Session
import com.alnemex.android.wallet.kns.walletKnsV2Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * KNS for the current communication identity: pending reveals to resume, the owned domains, and
 * one write at a time (order, primary, profile field, transfer) through consent and the device
 * credential.
 */
@Composable
internal fun WalletKnsV2Screen(repository: WalletRepository, network: CoreNetwork, onBack: () -> Unit) {
    val context = LocalContext.current
    val configuration = LocalWalletV2ExperimentalGateResolution.current.newUseConfiguration
    val scope = rememberCoroutineScope()
    AlneMexGestureBackHandler(onBack = onBack)
    val sessionState = remember { mutableStateOf<WalletKnsV2Session?>(null) }
    var session by sessionState
    var sessionFailed by remember { mutableStateOf(false) }
    val profileState = remember { mutableStateOf<KnsProfileInfo?>(null) }
    val profile by profileState
    val profileLoading = remember { mutableStateOf(false) }
    val profileFailure = remember { mutableStateOf<WalletKnsV2PresentationFailure?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Keyed on repository and network, so the session is rebuilt only when one of them changes;
    // the configuration is read as it was at that moment. The controller loads before the profile
    // is fetched, and the profile is fetched only for a created session.
    LaunchedEffect(repository, network) {
        val created = withContext(Dispatchers.IO) { WalletKnsV2SessionCreator(context, repository, configuration, network)() }
        session = created
        // sessionFailed separates still loading (null session, false) from failed creation (null
        // session, true), and the body below shows these two cases differently.
        sessionFailed = created == null
        created?.controller?.load()
        if (created != null) WalletKnsV2ProfileRefresh(sessionState, profileLoading, profileFailure, profileState)()
    }
    // One authenticator is kept per context, so recompositions reuse the same instance that the
    // launcher reports back to.
    val authenticator = remember(context) {
        WalletKnsDeviceCredentialAuthenticator(
            settingsStore = AlneMexDeviceProtectionSettingsStore(context),
            title = { alnemexText("KNS-Identitaet") },
            description = { alnemexText("Aenderung pruefen") },
        )
    }
    // RESULT_OK counts as success. Any other result, such as the user backing out, completes the
    // authentication as not granted.
    val credentialLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        authenticator.complete(result.resultCode == Activity.RESULT_OK)
    }
    // Binding hands the authenticator the launcher as its way to show the credential prompt. The
    // object returned here is the effect's disposal, run when the authenticator changes or the
    // screen leaves composition.
    DisposableEffect(authenticator) {
        authenticator.bind { credentialLauncher.launch(it) }
        WalletKnsV2AuthenticatorDisposable(authenticator)
    }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { walletV2BackIcon() }
            Text(alnemexText("KNS-Identitaet"), color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
        Text(
            alnemexText("Verwalte Domains und oeffentliche Profildaten fuer deine aktuelle Kommunikationsidentitaet."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Copying the delegated state into a local lets the null check smart-cast. The early
        // return skips the whole body until a session exists.
        val active = session
        if (active == null) {
            if (sessionFailed) Text(alnemexText("KNS ist derzeit nicht verfuegbar."), color = MaterialTheme.colorScheme.error) else LoadingState()
            return@Column
        }
        val state by active.controller.state.collectAsState()
        // Each pending recovery gets its own continue button, and all of them are disabled while
        // the phase is Recovering.
        state.recoveries.forEach { recovery ->
            Text(alnemexText("Ausstehende KNS-Aktion"), color = Color.White, fontWeight = FontWeight.SemiBold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { scope.launch { active.controller.recover(recovery) } }, enabled = state.phase != WalletKnsV2Phase.Recovering) {
                    Text(alnemexText("Reveal fortsetzen"))
                }
            }
        }
        Text(alnemexText("Eigene Domains"), color = Color.White, fontWeight = FontWeight.SemiBold)
        // The retry button is disabled while a profile load runs, so retries do not overlap.
        if (profileFailure.value != null) {
            Text(alnemexText(profileFailure.value?.let { walletKnsV2PresentationFailureText(it) } ?: walletKnsV2FailureText(null)), color = MaterialTheme.colorScheme.error)
            TextButton(onClick = { scope.launch { WalletKnsV2ProfileRefreshRetry(sessionState, profileLoading, profileFailure, profileState)() } }, enabled = !profileLoading.value) {
                Text(alnemexText("Erneut laden"))
            }
        }
        // A missing profile is shown as having no domains.
        val domains = profile?.domains.orEmpty()
        if (domains.isEmpty()) {
            Text(alnemexText("Noch keine KNS-Domain fuer diese Identitaet."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The selection is compared by equality against the current domain list. The star marks
        // the profile's primary domain by full name. Selecting a chip only feeds the action form
        // and writes nothing.
        var selectedDomain by remember { mutableStateOf<KnsDomainInfo?>(null) }
        domains.forEach { domain ->
            FilterChip(
                selected = selectedDomain == domain,
                onClick = { selectedDomain = domain },
                label = { Text(domain.fullName + if (domain.fullName == profile?.primaryDomain) " ★" else "") },
            )
        }
        // This note is independent of canBeginWrite, which alone decides whether the action form
        // appears below.
        if (!state.canStartWrites) {
            Text(alnemexText("Schreibfunktionen sind in dieser Version nicht freigeschaltet."), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A prepared write replaces the action form with its consent panel. Confirming needs the
        // acknowledgement and the Consent phase, so the button locks once authentication starts.
        val consent = state.consentPresentation
        if (consent != null) {
            Text(alnemexText("Aenderung pruefen"), color = Color.White, fontWeight = FontWeight.SemiBold)
            Text(consent.domainOrAsset, color = Color.White)
            consent.publicValue?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            consent.targetAddress?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = state.consentAcknowledged, onCheckedChange = { active.controller.setConsentAcknowledged(it) })
                Text(alnemexText("Oeffentlicher Wert"), color = Color.White)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { active.controller.cancelConsent() }) { Text(alnemexText("Jetzt nicht")) }
                Button(
                    onClick = { scope.launch { active.controller.confirm(authenticator) } },
                    enabled = state.consentAcknowledged && state.phase == WalletKnsV2Phase.Consent,
                ) { WalletKnsConsentButtonContent(state.phase == WalletKnsV2Phase.Authenticating) }
            }
        } else if (state.canBeginWrite) {
            WalletKnsV2ActionForm(active, selectedDomain, onNotice = { notice = it })
        }
        // A notice from the form takes precedence over the phase notice. Succeeded distinguishes a
        // finished recovery from a new action.
        val phaseNotice = when (state.phase) {
            WalletKnsV2Phase.Succeeded -> alnemexText(if (state.completedRecovery) "Reveal wurde fortgesetzt." else "KNS-Aktion abgeschlossen.")
            WalletKnsV2Phase.Failed -> alnemexText(walletKnsV2FailureText(state.failure))
            else -> null
        }
        (notice ?: phaseNotice)?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

/** Chooses an action, takes its inputs and hands the request to the controller's prepare. */
@Composable
private fun WalletKnsV2ActionForm(session: WalletKnsV2Session, selectedDomain: KnsDomainInfo?, onNotice: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    // Form inputs live in this composable, so they reset whenever the form leaves composition, for
    // example while a consent is shown.
    var action by remember { mutableStateOf(WalletKnsV2Action.OrderDomain) }
    var input by remember { mutableStateOf("") }
    var profileField by remember { mutableStateOf(KnsProfileFieldKey.Bio) }
    Text(alnemexText("Neue KNS-Aktion"), color = Color.White, fontWeight = FontWeight.SemiBold)
    // Switching the action clears the typed input, so a domain name is not carried over as a
    // profile value.
    WalletKnsV2Action.entries.forEach { option ->
        FilterChip(selected = action == option, onClick = { action = option; input = "" }, label = { Text(alnemexText(option.titleSource)) })
    }
    if (action == WalletKnsV2Action.UpdateProfile) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only these five profile fields are offered for editing.
            listOf(KnsProfileFieldKey.Bio, KnsProfileFieldKey.Website, KnsProfileFieldKey.X, KnsProfileFieldKey.Telegram, KnsProfileFieldKey.Discord).forEach { key ->
                FilterChip(selected = profileField == key, onClick = { profileField = key }, label = { Text(alnemexText(key.displayName)) })
            }
        }
    }
    // Setting the primary domain uses only the selected domain, so no text field is shown.
    if (action != WalletKnsV2Action.SetPrimary) {
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text(alnemexText(if (action == WalletKnsV2Action.OrderDomain) "Domainname" else "Oeffentlicher Wert")) },
            singleLine = action != WalletKnsV2Action.UpdateProfile,
            modifier = Modifier.fillMaxWidth(),
        )
    }
    OutlinedButton(
        onClick = {
            scope.launch {
                // Any previous notice is cleared before each attempt.
                onNotice(null)
                try {
                    // Only a domain order needs a quote, fetched on the IO dispatcher. A missing
                    // profile provider throws a presentation exception, caught below and shown as
                    // a notice.
                    val quote: WalletKnsV2DomainQuote? = if (action == WalletKnsV2Action.OrderDomain) {
                        val provider = session.profileProvider
                            ?: throw WalletKnsV2PresentationException(WalletKnsV2PresentationFailure.ProfileUnavailable)
                        withContext(Dispatchers.IO) { provider.quoteDomain(input) }
                    } else {
                        null
                    }
                    // An exception from building the request or from prepare lands in the catch
                    // blocks below.
                    val request = walletKnsV2Request(action, selectedDomain, profileField, input, input, quote)
                    session.controller.prepare(request)
                } catch (error: WalletKnsV2PresentationException) {
                    onNotice(alnemexText(walletKnsV2PresentationFailureText(error.failure)))
                } catch (error: Exception) {
                    // Cancellation is rethrown, so leaving the screen is not reported as KNS being
                    // unavailable. Every other exception gives the generic notice.
                    if (error is kotlinx.coroutines.CancellationException) throw error
                    onNotice(alnemexText("KNS ist derzeit nicht verfuegbar."))
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
    ) { Text(alnemexText(if (action == WalletKnsV2Action.OrderDomain) "Domain pruefen und fortfahren" else "Aenderung pruefen")) }
}

/**
 * Every presentation failure has its own text. The when is exhaustive, so adding a failure value
 * requires a new branch here.
 */
private fun walletKnsV2PresentationFailureText(failure: WalletKnsV2PresentationFailure): String = when (failure) {
    WalletKnsV2PresentationFailure.InvalidInput -> "Eingabe pruefen und erneut versuchen."
    WalletKnsV2PresentationFailure.DomainUnavailable -> "Domain ist nicht verfuegbar."
    WalletKnsV2PresentationFailure.PaidTestnetUnsupported -> "Bezahlte KNS-Domains sind im Testnet nicht verfuegbar."
    WalletKnsV2PresentationFailure.NoDomain -> "Keine Domain auswaehlbar."
    WalletKnsV2PresentationFailure.FeeUnavailable -> "Gebuehr konnte nicht sicher bestimmt werden."
    WalletKnsV2PresentationFailure.ProfileUnavailable -> "KNS-Profil konnte nicht geladen werden."
}

/**
 * Null and any product failure not listed fall back to the generic unavailable text.
 */
private fun walletKnsV2FailureText(failure: WalletKnsV2ProductFailure?): String = when (failure) {
    WalletKnsV2ProductFailure.InvalidInput -> "Eingabe pruefen und erneut versuchen."
    WalletKnsV2ProductFailure.AuthenticationDenied -> "Geraeteauthentifizierung wurde abgebrochen."
    WalletKnsV2ProductFailure.FeeUnavailable -> "Gebuehr konnte nicht sicher bestimmt werden."
    WalletKnsV2ProductFailure.SafelyUnconfirmed -> "KNS-Status ist unklar. Der Reveal bleibt fuer die Wiederherstellung gespeichert."
    WalletKnsV2ProductFailure.RouteChanged -> "Identitaet hat sich geaendert. Lade die Ansicht neu."
    WalletKnsV2ProductFailure.OperationInProgress -> "Eine andere KNS-Aktion laeuft bereits."
    else -> "KNS ist derzeit nicht verfuegbar."
}
