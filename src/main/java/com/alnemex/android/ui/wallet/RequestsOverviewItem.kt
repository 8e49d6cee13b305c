/*
 * Draws the overview item of the requests list. It states both counts in a section subtitle and
 * repeats them as metric pills in the section body.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.alnemex.android.db.ContactRequestEntity
import com.alnemex.android.i18n.alnemexText

@Composable fun LazyItemScope.RequestsOverviewItem(
    incomingOpen: List<ContactRequestEntity>,
    outgoingOpen: List<ContactRequestEntity>,
) {
        // With 2 incoming and 5 outgoing requests, the subtitle joins "2 ", the converted "offen",
        // " · 5 " and the converted "gesendet". Only the labels pass through alnemexText, not the
        // numbers.
        AlneMexGlassSection(
            title = "Ueberblick".alnemexText(),
            subtitle = (((incomingOpen.size.toString() + " ") + "offen".alnemexText()) + " · " + outgoingOpen.size.toString()) + " " + "gesendet".alnemexText(),
        ) {
            RequestMetricsRow(
                incomingOpen = incomingOpen,
                outgoingOpen = outgoingOpen,
            )
        }
}
