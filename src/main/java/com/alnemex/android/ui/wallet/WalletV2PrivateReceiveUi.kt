/*
 * Shows the wallet's private receive address screen, where a user views, copies, shares or creates
 * a payment address and turns new-address-per-request on or off. On first composition it reads the
 * receive settings and the latest allocated address from WalletRepository on the IO dispatcher,
 * then picks one of three views: a spinner, the address with its QR code, or an empty prompt. The
 * create and retry buttons and the switch start coroutines in the composition's scope and share
 * the isCreating and showsError flags, which disable the controls and show one shared error row.
 * In preview mode the repository is never called and a fixed testnet allocation is shown instead.
 */
package com.alnemex.android.ui.wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.MainActivity
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexMintGlow
import com.alnemex.android.wallet.WalletPrivateAddressAllocation
import com.alnemex.android.wallet.WalletPrivateAddressBranch
import com.alnemex.android.wallet.WalletPrivateReceiveSettings
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Fixed allocation shown instead of repository data in preview mode.
internal val walletV2PrivateReceivePreviewAllocation = WalletPrivateAddressAllocation(
    "kaspatest:qzyqe0y64jqvx043jd0mpgugrd00y39zp0t7j64854k7r0ln2eu3vespg3l76",
    "880cbc9aac80c33eb1935fb0a3881b5ef244a20bd7e96aa7a56de1bff3567916",
    CoreNetwork.Testnet,
    WalletPrivateAddressBranch.Receive,
    1,
    0,
    4,
)

/**
 * All screen state lives in remember blocks, so it survives recomposition but starts over (null
 * settings, loading) whenever the screen leaves and re-enters composition. The previewMode flag
 * routes every action away from the repository.
 */
@Composable
fun WalletV2PrivateReceiveScreen(
    repository: WalletRepository,
    onBack: () -> Unit,
    previewMode: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds; the switch reads it for its checked state and the retry
    // button uses it to choose between load and createAddress.
    val settings = remember { mutableStateOf<WalletPrivateReceiveSettings?>(null) }
    // Null selects the empty view, either because nothing has been allocated yet or because
    // allocation returned null.
    val allocation = remember { mutableStateOf<WalletPrivateAddressAllocation?>(null) }
    // Starts true so the spinner shows before the first LaunchedEffect run, rather than flashing
    // the empty view.
    val isLoading = remember { mutableStateOf(true) }
    // Set by both address creation and the switch's write; every action control is disabled while
    // it is true.
    val isCreating = remember { mutableStateOf(false) }
    val showsError = remember { mutableStateOf(false) }
    // Holds the "address copied" confirmation and is cleared whenever a new address is requested,
    // so it never refers to an older address.
    val copiedMessage = remember { mutableStateOf<String?>(null) }

    // Clears the error flag first so a retry starts from a clean state. Both repository reads run
    // in one IO block, so if either fails, settings and allocation both keep their previous values
    // and only the error flag changes.
    suspend fun load() {
        isLoading.value = true
        showsError.value = false
        if (previewMode) {
            settings.value = WalletPrivateReceiveSettings(true, true)
            allocation.value = walletV2PrivateReceivePreviewAllocation
            isLoading.value = false
            return
        }
        runCatching {
            withContext(Dispatchers.IO) {
                // The reads run one after the other; the settings result is paired with the latest
                // address so both are assigned together on success.
                repository.walletV2PrivateReceiveSettings() to repository.latestWalletV2PrivateReceiveAddress()
            }
        }.onSuccess { (loadedSettings, latest) ->
            settings.value = loadedSettings
            allocation.value = latest
        }.onFailure { if (it is CancellationException) throw it; showsError.value = true }
        isLoading.value = false
    }

    // In preview mode this only reassigns the fixed allocation and clears the message; no busy
    // state is shown.
    suspend fun createAddress() {
        if (previewMode) {
            allocation.value = walletV2PrivateReceivePreviewAllocation
            copiedMessage.value = null
            return
        }
        isCreating.value = true
        showsError.value = false
        copiedMessage.value = null
        runCatching {
            withContext(Dispatchers.IO) { repository.allocateWalletV2PrivateReceiveAddress() }
        }.onSuccess {
            allocation.value = it
            // A null result is stored as-is, so the screen falls back to the empty view and also
            // shows the error row.
            if (it == null) showsError.value = true
        }.onFailure { showsError.value = true }
        isCreating.value = false
    }

    // The system back gesture and the arrow button both call the same onBack callback.
    AlneMexGestureBackHandler(onBack = onBack)

    // Keyed on repository and previewMode, so a change to either cancels the running load and
    // starts a new one.
    LaunchedEffect(repository, previewMode) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, tint = Color.White)
            }
            Text(
                text = alnemexText("Privat empfangen"),
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column {
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = alnemexText("Neue Adresse je Anfrage"),
                            color = Color.White,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            text = alnemexText("Bei jeder Anfrage eine neue Empfangsadresse verwenden."),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Reads as off while settings is null; the enabled condition below also keeps
                    // it from being toggled until a load has succeeded.
                    Switch(
                        checked = settings.value?.newAddressPerRequest == true,
                        onCheckedChange = { enabled ->
                            scope.launch {
                                if (previewMode) {
                                    // copy keeps the other setting fields as they are and changes
                                    // only the requested flag.
                                    settings.value = settings.value?.copy(newAddressPerRequest = enabled)
                                    return@launch
                                }
                                // Reusing isCreating also disables the create and retry buttons
                                // while the setting is being saved.
                                isCreating.value = true
                                showsError.value = false
                                runCatching {
                                    withContext(Dispatchers.IO) { repository.setWalletV2NewAddressPerRequest(enabled) }
                                }.onSuccess {
                                    // The switch shows the settings the repository returns, not
                                    // the requested value, so it reflects what was actually
                                    // stored.
                                    settings.value = it
                                }.onFailure { showsError.value = true }
                                isCreating.value = false
                            }
                        },
                        enabled = !isLoading.value && !isCreating.value && settings.value != null,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.Black,
                            checkedTrackColor = AlneMexMintGlow,
                        ),
                    )
                }
                HorizontalDivider(color = Color.White.copy(alpha = 0.12f))
            }
            when {
                isLoading.value -> {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 240.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(color = AlneMexMintGlow)
                    }
                }
                allocation.value != null -> {
                    WalletV2PrivateAddressContent(
                        allocation = requireNotNull(allocation.value),
                        statusMessage = copiedMessage.value,
                        isWorking = isCreating.value,
                        onCopy = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            clipboard.setPrimaryClip(ClipData.newPlainText(alnemexText("Empfangsadresse"), it))
                            copiedMessage.value = alnemexText("Adresse kopiert")
                        },
                        onShare = { shareWalletV2Address(context, it) },
                        onCreate = { scope.launch { createAddress() } },
                    )
                }
                else -> {
                    WalletV2PrivateAddressEmpty(
                        isWorking = isCreating.value,
                        onCreate = { scope.launch { createAddress() } },
                    )
                }
            }
            // The same message appears whether load, address creation or the switch failed.
            if (showsError.value) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = alnemexText("Adresse konnte nicht erstellt werden."),
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Retry reloads while settings have not loaded yet, otherwise it calls
                    // createAddress, even when the error came from the switch.
                    TextButton(onClick = { scope.launch { if (settings.value == null) load() else createAddress() } }, enabled = !isCreating.value) {
                        Text(alnemexText("Erneut versuchen"))
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = alnemexText("Nur für Zahlungen. Deine Kontaktadresse bleibt unverändert."),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Displays one allocation: a QR image that can be opened full screen, the selectable address text,
 * copy and share buttons, an optional status line and a create button.
 */
@Composable
private fun WalletV2PrivateAddressContent(
    allocation: WalletPrivateAddressAllocation,
    statusMessage: String?,
    isWorking: Boolean,
    onCopy: (String) -> Unit,
    onShare: (String) -> Unit,
    onCreate: () -> Unit,
) {
    // Rebuilt only when the address changes, not on every recomposition. The fullscreen flag is
    // keyed the same way, so a newly created address closes an open dialog.
    val bitmap = remember(allocation.address) { createQrBitmap(allocation.address) }
    var showsFullscreenQr by remember(allocation.address) { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(
            text = alnemexText("Empfangsadresse"),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium,
        )
        // When createQrBitmap yields null, the QR block is left out and the text and buttons still
        // appear.
        bitmap?.let {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Tapping the QR code opens it full screen; the white rounded background and inner
                // padding sit behind the code.
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = alnemexText("Empfangsadresse"),
                    modifier = Modifier
                        .size(240.dp)
                        .background(Color.White, RoundedCornerShape(8.dp))
                        .clickable { showsFullscreenQr = true }
                        .padding(10.dp),
                )
            }
        }
        if (showsFullscreenQr) {
            // Gets the address plus two localized labels; dismissing it resets the local flag.
            AlneMexFullscreenQrDialog(
                allocation.address,
                alnemexText("Empfangsadresse"),
                alnemexText("Empfangsadresse"),
                { showsFullscreenQr = false },
            )
        }
        // Makes the monospace address text selectable by long press, in addition to the copy
        // button.
        SelectionContainer {
            Text(
                text = allocation.address,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { onCopy(allocation.address) },
                modifier = Modifier.weight(1f),
            ) {
                Icon(imageVector = Icons.Filled.ContentCopy, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(alnemexText("Kopieren"))
            }
            OutlinedButton(
                onClick = { onShare(allocation.address) },
                modifier = Modifier.weight(1f),
            ) {
                Icon(imageVector = Icons.Filled.Share, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(alnemexText("Teilen"))
            }
        }
        // Shown only while the parent passes a non-null message, which is after a copy.
        statusMessage?.let {
            Text(
                text = it,
                color = AlneMexMintGlow,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Disabled while a create or settings write is running, so requests can't overlap.
        Button(
            onClick = onCreate,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isWorking,
            colors = ButtonDefaults.buttonColors(
                containerColor = AlneMexMintGlow,
                contentColor = Color.Black,
            ),
        ) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(alnemexText("Neue Adresse erstellen"), fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shown when no allocation is available; the button calls the same create action as in the address
 * view.
 */
@Composable
private fun WalletV2PrivateAddressEmpty(
    isWorking: Boolean,
    onCreate: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 260.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Filled.QrCode2,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = AlneMexMintGlow,
        )
        Text(
            text = alnemexText("Noch keine private Empfangsadresse"),
            modifier = Modifier.padding(top = 16.dp, bottom = 18.dp),
            color = Color.White,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        Button(
            onClick = onCreate,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isWorking,
            colors = ButtonDefaults.buttonColors(
                containerColor = AlneMexMintGlow,
                contentColor = Color.Black,
            ),
        ) {
            Icon(imageVector = Icons.Filled.Add, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            // The label changes while isWorking is true, which is the only busy feedback in this
            // view.
            Text(
                text = if (isWorking) alnemexText("Wird vorbereitet...") else alnemexText("Adresse erstellen"),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Sends the address as plain text through the system share sheet.
 */
private fun shareWalletV2Address(context: Context, address: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, address)
    }
    val chooser = Intent.createChooser(intent, alnemexText("Teilen"))
    // Leaves this app's MainActivity out of the list of share targets.
    chooser.putExtra(
        Intent.EXTRA_EXCLUDE_COMPONENTS,
        arrayOf(ComponentName(context, MainActivity::class.java)),
    )
    // Starts the chooser from the context passed in, which is the composable's LocalContext.
    context.startActivity(chooser)
}
