/*
 * Adds one lazy-list row per bound address, each a full-width checkbox row that puts the address
 * into, or takes it out of, the export draft's ownership selection. The address list fixes which
 * rows exist. Each row reads the selection and the busy flag from the shared state holder, so it
 * redraws when that state changes. Clicks go to a per-row callback built from the controller and
 * the address.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alnemex.android.wallet.ledger.PaymentExportBoundAddress

internal fun LazyListScope.paymentExportAddressPickerItems(
    addresses: List<PaymentExportBoundAddress>,
    controller: WalletV2PaymentExportController,
    stateProvider: State<WalletV2PaymentExportState>,
) {
    items(
        count = addresses.size,
        key = WalletV2PaymentExportItemsKey(
            key = { item -> (item as PaymentExportBoundAddress).address },
            items = addresses,
        ),
        contentType = WalletV2PaymentExportItemsContentType(
            contentType = { null },
            items = addresses,
        ),
    ) { index ->
        val address = addresses[index]
        // Reading the value inside the item lambda ties each row's recomposition to state changes.
        val state = stateProvider.value
        val isSelected = address.address in state.draft.selectedOwnershipAddresses
        // The callback object is kept across recompositions and rebuilt only when the controller
        // or the address changes.
        val toggleSelection = remember(controller, address) { WalletV2PaymentExportOwnershipToggle(controller, address) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = isSelected,
                    enabled = !state.isBusy,
                    role = Role.Checkbox,
                    onValueChange = toggleSelection,
                )
                .padding(vertical = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With a null onCheckedChange the checkbox only shows the state; the Row's toggleable
            // handles clicks as a single checkbox-role target.
            Checkbox(checked = isSelected, onCheckedChange = null, enabled = !state.isBusy)
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = compactAddress(address.address),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
