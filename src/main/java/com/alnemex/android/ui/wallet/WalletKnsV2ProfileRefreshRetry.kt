/*
 * Follows the same flow as WalletKnsV2ProfileRefresh: takes the current session from state and
 * delegates to refreshProfile with the given state holders, which are passed as references.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState

import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.wallet.kns.WalletKnsV2PresentationFailure
import com.alnemex.android.wallet.kns.WalletKnsV2Session

/**
 * Refreshes profile details through the active v2 session.
 */
internal class WalletKnsV2ProfileRefreshRetry(
    private val sessionState: MutableState<WalletKnsV2Session?>,
    private val isProfileLoadingState: MutableState<Boolean>,
    private val presentationFailureState: MutableState<WalletKnsV2PresentationFailure?>,
    private val profileState: MutableState<KnsProfileInfo?>
) {
    suspend operator fun invoke() {
        // A null session fails here with IllegalArgumentException before refreshProfile runs, so
        // invoke only after a session has been stored.
        val session = requireNotNull(sessionState.value)
        refreshProfile(
            isProfileLoadingState = isProfileLoadingState,
            presentationFailureState = presentationFailureState,
            profileState = profileState,
            session = session
        )
    }
}
