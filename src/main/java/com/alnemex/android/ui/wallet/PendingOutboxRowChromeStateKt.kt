/*
 * Maps an outbox message's status to the status label and description shown in a pending row. Two
 * recognised statuses get fixed texts, and every other status is shown as still sending.
 */
@file:JvmName("PendingOutboxRowChromeStateKt")

package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexText
import java.util.Locale

internal fun buildPendingOutboxRowChromeState(
    model: PendingOutboxRowModel,
    timestampLabel: String,
): PendingOutboxRowChromeState {
    // Trimming and lowercasing with the root locale lets " Paused_Liquidity " match, whatever the
    // device language.
    val status = model.message.status.trim().lowercase(Locale.ROOT)
    val statusText = when {
        status == "paused_liquidity" -> alnemexText("Warte auf Sende-Liquiditaet")
        status == "stale_local" -> alnemexText("Nicht gesendet")
        else -> alnemexText("Wird gesendet")
    }
    val descriptionText = when {
        status == "paused_liquidity" ->
            alnemexText("Sende-Liquiditaet wird geprueft. AlneMex versucht automatisch erneut.")
        status == "stale_local" -> alnemexText("Nachricht wurde nicht versendet.")
        // The model's own description is used only for unrecognised statuses, and only when it is
        // not blank.
        model.description.isNotBlank() -> model.description
        else -> alnemexText("Nachricht wartet auf Versand.")
    }
    // The timestamp is appended after " - ", so a label with "12:04" becomes "<label> - 12:04".
    return PendingOutboxRowChromeState(
        statusText = "$statusText - $timestampLabel",
        description = descriptionText,
    )
}
