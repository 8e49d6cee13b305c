package com.alnemex.android.ui.wallet

import androidx.compose.runtime.MutableState
import com.alnemex.android.profile.KnsProfileInfo
import com.alnemex.android.wallet.kns.WalletKnsV2PresentationFailure
import com.alnemex.android.wallet.kns.WalletKnsV2Session
import kotlinx.coroutines.CancellationException

/**
 * Loads the session owner's KNS profile. A session without a profile provider, or a failed fetch,
 * reports ProfileUnavailable and keeps the profile shown before.
 */
internal suspend fun refreshProfile(
    isProfileLoadingState: MutableState<Boolean>,
    presentationFailureState: MutableState<WalletKnsV2PresentationFailure?>,
    profileState: MutableState<KnsProfileInfo?>,
    session: WalletKnsV2Session,
) {
    val provider = session.profileProvider
    if (provider == null) {
        presentationFailureState.value = WalletKnsV2PresentationFailure.ProfileUnavailable
        return
    }
    isProfileLoadingState.value = true
    try {
        profileState.value = provider.fetchProfile()
        presentationFailureState.value = null
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        presentationFailureState.value = WalletKnsV2PresentationFailure.ProfileUnavailable
    } finally {
        isProfileLoadingState.value = false
    }
}
