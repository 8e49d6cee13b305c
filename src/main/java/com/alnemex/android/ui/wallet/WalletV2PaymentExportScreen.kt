/*
 * Builds the payment export screen in two stages. First, a LaunchedEffect creates an export
 * session on the IO dispatcher from the experimental configuration. Until the session exists, the
 * screen shows loading, or the unavailable notice if creation failed. Once a
 * WalletV2PaymentExportController exists, its state flow drives the list: selection items during
 * Selection and Preparing, the preview after that, and the terminal row throughout. Back presses
 * and the app going to the background are routed through the controller. A state in the native
 * share phase with a package launches the system chooser, and its return completes the share.
 */
package com.alnemex.android.ui.wallet

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.WalletV2ExperimentalCapability
import com.alnemex.android.wallet.WalletV2ExperimentalOperation
import com.alnemex.android.wallet.ledger.PaymentExportFormat
import com.alnemex.android.wallet.ledger.PaymentExportProductSessionFactory
import com.alnemex.android.wallet.ledger.PaymentExportSharePackage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The payment export: builds an export session for the active wallet root, lets the user pick
 * period, privacy, format and ownership proofs, shows the disclosure preview and hands the
 * package to the system share sheet. Leaving the screen or the app cleans the package up.
 */
@Composable
internal fun WalletV2PaymentExportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The configuration for exporting payment records, taken from the gate resolution in the
    // composition. A change restarts the session setup below.
    val configuration = LocalWalletV2ExperimentalGateResolution.current.configurationFor(
        WalletV2ExperimentalCapability.PaymentRecordsExport,
        WalletV2ExperimentalOperation.Export,
    )
    val scope = rememberCoroutineScope()
    var controller by remember { mutableStateOf<WalletV2PaymentExportController?>(null) }
    var unavailable by remember { mutableStateOf(false) }
    LaunchedEffect(configuration) {
        // Session creation runs off the main thread, and any exception becomes null.
        val session = withContext(Dispatchers.IO) {
            runCatching {
                PaymentExportProductSessionFactory.createDefault(context, configuration).createPaymentExportSession()
            }.getOrNull()
        }
        // The unavailable flag is only ever set here, on failure, and is never cleared.
        if (session == null) {
            unavailable = true
        } else {
            controller = WalletV2PaymentExportController(
                binding = session.binding,
                lifecycle = WalletV2PaymentExportCoordinatorLifecycle(session.coordinator),
                quoteCurrency = session.quoteCurrency,
                outputScale = session.outputScale,
            )
        }
    }
    // A local copy, so the nullable state can be smart cast.
    val active = controller
    if (active == null) {
        // With no controller there is nothing to clean up, so back leaves the screen directly.
        AlneMexGestureBackHandler(onBack = onBack)
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item { WalletV2PaymentExportHeader(onBack = onBack) }
            item {
                if (unavailable) {
                    // The retry callback is empty; the Unavailable error shows no retry button.
                    WalletV2PaymentExportErrorContent(error = WalletV2PaymentExportError.Unavailable, onRetry = {})
                } else {
                    LoadingState()
                }
            }
        }
        return
    }
    // From here on, back waits for the controller's consent through closeScreen.
    AlneMexGestureBackHandler(onBack = { closeScreen(scope, onBack, active) })
    val stateDelegate = active.state.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, active) {
        // The share sheet itself sends the app to the background, so a running share is left alone.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && active.state.value.phase != WalletV2PaymentExportPhase.NativeShare) {
                // Any stop outside the native share phase tells the controller the app went to the
                // background, in a coroutine on the screen's scope.
                scope.launch { notifyAppDidEnterBackground(active) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's result. It receives the owner, the observer and the controller
        // for disposal, which happens when either key changes or the screen leaves composition.
        WalletV2PaymentExportDisposer(lifecycleOwner, observer, active)
    }
    // The activity result is ignored: however the share sheet returns, the controller completes
    // the share.
    val shareLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        scope.launch { active.completeShareOnIo() }
    }
    val state = stateDelegate.value
    val sharePackage = state.sharePackage
    // Restarts on each phase or package change, so the chooser launches once per arrival in the
    // native share phase with a package.
    LaunchedEffect(state.phase, sharePackage) {
        if (state.phase != WalletV2PaymentExportPhase.NativeShare || sharePackage == null) return@LaunchedEffect
        // If building the intent or launching it throws, the failure is reported to the controller
        // instead of propagating.
        val launched = runCatching { shareLauncher.launch(paymentExportShareIntent(context, sharePackage)) }.isSuccess
        if (!launched) isShareLaunchFailed(active)
    }
    // Preparing counts as selecting, so the choices stay visible while the preview is being
    // prepared.
    val selecting = state.phase == WalletV2PaymentExportPhase.Selection || state.phase == WalletV2PaymentExportPhase.Preparing
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { ExportHeaderItem(scope, active, onBack) }
        if (selecting) {
            // If the controller returns no period for the draft, the period item is left out and
            // the preview button receives null.
            val period = active.currentPeriod(state.draft)
            if (period != null) item { WalletV2PaymentExportPeriodItem(period, active, stateDelegate) }
            item { WalletV2PaymentExportPrivacyItem(active, stateDelegate) }
            item { WalletV2PaymentExportFormatItem(active, stateDelegate) }
            item { WalletV2PaymentExportOwnershipHeaderItem(stateDelegate) }
            // One picker entry per address of the session's binding.
            paymentExportAddressPickerItems(active.binding.addresses, active, stateDelegate)
            item { PreviewButtonItem(period, scope, active, stateDelegate)(this) }
        }
        // The preview appears once one exists and the selection phases are over.
        if (state.preview != null && !selecting) {
            item { with(WalletV2PaymentExportPreviewItem(scope, active, stateDelegate)) { Content() } }
        }
        // Always added. It draws nothing unless there is an error, the export is unavailable or
        // cleanup is required.
        item { with(WalletV2PaymentExportTerminalItem(scope, active, stateDelegate)) { Content() } }
    }
}

/** One file goes out as itself; the document with its ownership proof goes out as a pair. */
private fun paymentExportShareIntent(context: android.content.Context, sharePackage: PaymentExportSharePackage): Intent {
    val projection = PaymentExportShareProjection(
        files = listOfNotNull(sharePackage.documentFile, sharePackage.ownershipProofFile),
        action = if (sharePackage.ownershipProofFile == null) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE,
        mimeType = when {
            sharePackage.ownershipProofFile != null -> "*/*"
            sharePackage.preview.format == PaymentExportFormat.Csv -> "text/csv"
            else -> "application/json"
        },
    )
    // Each file becomes a content URI through the FileProvider. The authority must match a
    // provider declared in the manifest, and each file must lie in that provider's configured
    // paths, or the call throws.
    val uris = projection.files.map { FileProvider.getUriForFile(context, "com.alnemex.app.fileprovider", it) }
    // The read grant lets the receiving app open those content URIs.
    val intent = Intent(projection.action).setType(projection.mimeType).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    if (projection.action == Intent.ACTION_SEND) {
        // SEND is chosen only when there is no proof, so the first URI is the document.
        intent.putExtra(Intent.EXTRA_STREAM, uris.first())
    } else {
        // The multiple-send extra has to be an ArrayList of URIs.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
    }
    // Wrapped in a chooser titled with the share text.
    return Intent.createChooser(intent, alnemexText(WalletV2PaymentExportText.Share))
}
