/*
 * Shows two metric pills side by side. The first shows the number of open incoming requests and
 * the second the number of open outgoing requests. Only the list sizes are used, not the entries.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.i18n.alnemexText

@Composable fun ColumnScope.RequestMetricsRow(
    incomingOpen: List<ContactRequestEntity>,
    outgoingOpen: List<ContactRequestEntity>,
) {
    // The pills are spaced 10dp apart and aligned to the top, so pills of different heights share
    // a top edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both pills use weight(1f), so they split the width left after the gap equally. For
        // example, three open incoming requests display as "3".
        RequestMetricPill(
            label = "Offen".alnemexText(),
            value = incomingOpen.size.toString(),
            modifier = Modifier.weight(1f),
        )
        RequestMetricPill(
            label = "Gesendet".alnemexText(),
            value = outgoingOpen.size.toString(),
            modifier = Modifier.weight(1f),
        )
    }
}
