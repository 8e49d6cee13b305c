package com.alnemex.android.ui.wallet

import androidx.compose.runtime.DisposableEffectResult

import com.alnemex.android.profile.AlneMexProfileAvatarSnapshotRuntime

/** DisposableEffectResult for the profile avatar snapshot lifetime.
 *  Removes the "profile-ui" interest from the provided
 *  AlneMexProfileAvatarSnapshotRuntime on dispose. */
internal class AvatarSnapshotDisposable(
    private val avatarSnapshotRuntime: AlneMexProfileAvatarSnapshotRuntime
) : DisposableEffectResult {
    override fun dispose() {
        // Only the "profile-ui" key is removed, and it must match the key used when the interest
        // was added.
        avatarSnapshotRuntime.removeInterests("profile-ui")
    }
}
