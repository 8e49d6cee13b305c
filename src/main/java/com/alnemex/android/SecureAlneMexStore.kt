package com.alnemex.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alnemex.android.core.CoreNetwork
import com.alnemex.android.ui.wallet.AppHeader
import com.alnemex.android.ui.wallet.OnboardingState

/** Preview API: serves no node, so the previewed app has no wallet and starts at onboarding. */
class DemoAlneMexApi

/** Key derivation that a preview lacks: no wallet can be created or imported through it. */
object UnavailableKeyDerivationService

/** Platform security (keystore, biometrics) that a preview lacks. */
object UnavailablePlatformSecurityService

/** The store a preview of the app root is built on. */
class SecureAlneMexStore private constructor(
    val api: DemoAlneMexApi,
    val keyDerivation: UnavailableKeyDerivationService,
    val platformSecurity: UnavailablePlatformSecurityService,
) {
    companion object {
        fun create(
            api: DemoAlneMexApi,
            keyDerivation: UnavailableKeyDerivationService,
            platformSecurity: UnavailablePlatformSecurityService,
        ): SecureAlneMexStore = SecureAlneMexStore(api, keyDerivation, platformSecurity)
    }
}

/**
 * The app root over a preview store. Without key derivation nothing can be created or restored,
 * so onboarding shows busy-free but its actions change nothing; only the network choice is live.
 */
@Composable
internal fun AlneMexApp(store: SecureAlneMexStore, modifier: Modifier = Modifier) {
    var network by remember(store) { mutableStateOf(CoreNetwork.Mainnet) }
    Surface(modifier = modifier, color = MaterialTheme.colorScheme.background) {
        Column(Modifier.padding(16.dp)) {
            AppHeader()
            OnboardingState(
                busy = false,
                network = network,
                onNetworkChange = { network = it },
                onCreateWallet = {},
                onOpenRestoreChoices = {},
            )
        }
    }
}
