/*
 * Asks the profile store, when one is set, to materialize the remote avatar for an owner address;
 * cancellation is rethrown.
 */
package com.alnemex.android.chat

import java.util.concurrent.CancellationException

internal suspend fun ContextualMessageLocalIngestor.materializeProfile(stableOwnerAddress: String) {
    try {
        val store = profileStore ?: return
        store.materializeRemoteAvatar(stableOwnerAddress)
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Throwable) {
        // Avatar materialization is best-effort; failures are ignored.
    }
}
