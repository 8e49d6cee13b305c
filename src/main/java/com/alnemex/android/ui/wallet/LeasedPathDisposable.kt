package com.alnemex.android.ui.wallet

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** DisposableEffectResult that posts a release call to IO on dispose. */
public class LeasedPathDisposable(
    private val leasedPath: String?,
    private val scope: CoroutineScope,
    private val context: Context
) : DisposableEffectResult {
    override fun dispose() {
        // With a null path there is nothing to release.
        if (leasedPath != null) {
            // The release runs later on IO. If the scope is already cancelled, it never runs.
            scope.launch(Dispatchers.IO) {
                releaseLeasedAvatar(context, leasedPath)
            }
        }
    }
}

// Drops the draft lease on an avatar file, so the asset prune may collect it again.
private fun releaseLeasedAvatar(context: Context, leasedPath: String) {
    com.alnemex.android.profile.AlneMexVisualAssetDraftLeaseStore(context.applicationContext).releasePath(leasedPath)
}
