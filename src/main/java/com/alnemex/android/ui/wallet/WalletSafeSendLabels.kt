package com.alnemex.android.ui.wallet

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.wallet.send.WalletSafeSendConfirmationText

/** Authorize button text: the running check while authenticating, else the plain action. */
@Composable
internal fun SafeSendAuthorizeLabel(phase: WalletSafeSendConfirmationPhase) {
    Text(
        alnemexText(
            if (phase == WalletSafeSendConfirmationPhase.Authenticating) {
                WalletSafeSendConfirmationText.Authenticating
            } else {
                WalletSafeSendConfirmationText.Authorize
            },
        ),
    )
}

/** Toggle text for the fingerprint details: hide while they are shown in full, else show. */
@Composable
internal fun SafeSendDetailsToggleLabel(verboseFingerprints: MutableState<Boolean>) {
    Text(
        alnemexText(
            if (verboseFingerprints.value) WalletSafeSendConfirmationText.HideDetails else WalletSafeSendConfirmationText.ShowDetails,
        ),
    )
}
