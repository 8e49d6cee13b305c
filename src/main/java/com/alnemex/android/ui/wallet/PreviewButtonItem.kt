/*
 * Renders the wallet export's preview button as a lazy-list item and starts preview preparation
 * from it. A click launches the controller's preparePreview on the IO dispatcher inside the
 * supplied scope. The button reads the shared export state, so it recomposes as the controller
 * changes that state. It shows a spinner with announced text during the Preparing phase and a
 * plain icon label otherwise.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.alnemex.android.i18n.alnemexText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scope must outlive a single click, because the launched preparation keeps running after
 * onClick returns.
 */
internal class PreviewButtonItem(
    private val currentPeriod: WalletV2PaymentExportPeriod?,
    private val scope: CoroutineScope,
    private val controller: WalletV2PaymentExportController,
    private val state: State<WalletV2PaymentExportState>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope): Unit {
        // Enabled only when the state is not busy and a period is chosen, so a null period never
        // reaches preparePreview from this button.
        Button(
            onClick = { scope.launch { withContext(Dispatchers.IO) { controller.preparePreview() } } },
            modifier = Modifier.fillMaxWidth().padding(bottom = 18.dp),
            enabled = !state.value.isBusy && currentPeriod != null,
        ) {
            // Any phase other than Preparing, including busy ones, falls through to the idle
            // label.
            if (state.value.phase == WalletV2PaymentExportPhase.Preparing) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(
                    text = alnemexText("Vorschau wird erstellt..."),
                    modifier = Modifier.semantics(mergeDescendants = false) {
                        // Polite lets screen readers announce the progress text without
                        // interrupting current speech.
                        liveRegion = LiveRegionMode.Polite
                    },
                )
            } else {
                // The icon has a null description because the Text beside it already carries the
                // label.
                Icon(Icons.Filled.Visibility, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(alnemexText("Vorschau erstellen"))
            }
        }
    }
}
