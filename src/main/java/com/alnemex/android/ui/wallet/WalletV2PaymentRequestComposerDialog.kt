package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import com.alnemex.android.wallet.WalletPrivateAddressPoolPolicy
import com.alnemex.android.wallet.WalletRepository
import com.alnemex.android.wallet.WalletSummary
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/**
 * The chat's payment request actions for [wallet]: enabled only where the Wallet V2 gate lets
 * payment requests run on the wallet's network. A request is prepared by the repository (a signed
 * request for a private receive address, with its link and QR) and its canonical chat payload
 * handed to [sendChatPayload].
 */
internal fun walletV2PaymentRequestChatActions(
    repository: WalletRepository,
    wallet: WalletSummary,
    configuration: WalletV2FeatureConfiguration,
    sendChatPayload: suspend (String) -> Unit,
): WalletV2PaymentRequestChatActions {
    val context = WalletV2PaymentRequestComposerContext.create(wallet.address, wallet.network)
    if (context == null || !WalletV2PaymentRequestUiAvailability.isVisible(configuration, wallet.network)) {
        return WalletV2PaymentRequestChatActions.Disabled
    }
    return WalletV2PaymentRequestChatActions(
        enabled = true,
        context = context,
        prepare = { input ->
            repository.prepareWalletV2PaymentRequest(input.amountSompi, input.memo, input.lifetimeMillis, WalletPrivateAddressPoolPolicy.Standard)
        },
        // Only the canonical signed request goes into the chat.
        sendPrepared = { prepared -> sendChatPayload(WalletV2PaymentRequestChatSendPolicy.canonicalPayload(prepared)) },
    )
}

/** The payment request composer as a dialog, holding the state its body reads and writes. */
@Composable
internal fun WalletV2PaymentRequestComposerDialog(actions: WalletV2PaymentRequestChatActions, onDismiss: () -> Unit) {
    val showingQr = remember { mutableStateOf(false) }
    val preparedState = remember { mutableStateOf(WalletV2PaymentRequestPreparedState()) }
    val isWorking = remember { mutableStateOf(false) }
    val qrStatusSource = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf(WalletV2PaymentRequestComposerDraft()) }
    val errorSource = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    Dialog(onDismissRequest = { if (!isWorking.value) onDismiss() }) {
        Surface {
            Column {
                WalletV2PaymentRequestComposerDialogBody(
                    showingQr, onDismiss, context, scope, actions, preparedState, isWorking, qrStatusSource, draft, errorSource,
                )
            }
        }
    }
}
