/*
 * Asks the profile store to materialize the remote avatar for its owner address, and ignores every
 * failure except coroutine cancellation.
 */
package com.alnemex.android.push

import com.alnemex.android.profile.AlneMexProfileStore
import com.alnemex.android.profile.AlneMexRemoteProfileAvatar

import java.util.concurrent.CancellationException

private suspend fun materializeProfileAvatar(
    store: AlneMexProfileStore,
    remoteAvatar: AlneMexRemoteProfileAvatar,
) {
    try {
        store.materializeRemoteAvatar(remoteAvatar.ownerAddress)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; otherwise the catch-all
        // below would absorb it.
        throw e
    } catch (e: Throwable) {
        // Other failures are ignored; only cancellation propagates.
    }
}
