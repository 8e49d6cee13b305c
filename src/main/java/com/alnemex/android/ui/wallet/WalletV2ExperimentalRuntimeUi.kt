/*
 * Exposes the experimental gate resolution to Compose content through a static composition local.
 * The provider collects the runtime's state flow and republishes each snapshot's
 * presentationResolution, so reads of the local inside the content follow the runtime. Outside any
 * provider, the local falls back to a resolution for no wallet under a disabled configuration.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.alnemex.android.wallet.WalletV2ExperimentalActivationSnapshot
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolution
import com.alnemex.android.wallet.WalletV2ExperimentalGateResolver
import com.alnemex.android.wallet.WalletV2ExperimentalPresentationRuntime
import com.alnemex.android.wallet.WalletV2ExperimentalRuntime
import com.alnemex.android.wallet.WalletV2FeatureConfiguration

/**
 * The default factory runs only when the local is read with no provider above it. Because the
 * local is static, a new provided value recomposes the whole content, not just the readers.
 */
val LocalWalletV2ExperimentalGateResolution = staticCompositionLocalOf<WalletV2ExperimentalGateResolution> {
    WalletV2ExperimentalGateResolver.resolve(
        WalletV2ExperimentalActivationSnapshot.noWallet(WalletV2FeatureConfiguration.Disabled)
    )
}

/** Provides the runtime's current presentation gate resolution to the content tree. */
@Composable
fun WalletV2ExperimentalRuntimeProvider(
    runtime: WalletV2ExperimentalRuntime = WalletV2ExperimentalPresentationRuntime,
    content: @Composable () -> Unit
) {
    val snapshot by runtime.states.collectAsState()
    CompositionLocalProvider(
        LocalWalletV2ExperimentalGateResolution provides snapshot.presentationResolution,
        content = content
    )
}
