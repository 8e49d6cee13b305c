/*
 * Writes one relay timing event to the diagnostic log under category relay_timing, as INFO on
 * success and WARN otherwise, with the event's phase as the event name.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.AlneMexRelayTimingEvent
import com.alnemex.android.db.DiagnosticLogRepository
import java.util.Locale

internal suspend fun logRelayTimingEvent(
    repository: DiagnosticLogRepository,
    event: AlneMexRelayTimingEvent,
) {
    repository.log(
        level = if (event.success) "INFO" else "WARN",
        category = "relay_timing",
        event = event.phase,
        details = buildString {
            // Details are semicolon-separated key=value pairs; blank scheme, host or route show as
            // -, and bytes, elapsed time and details appear only when present. For example, 512
            // bytes and 7.5 ms add "; bytes=512; elapsedMs=7.50".
            append("scheme=")
            append(event.scheme.ifBlank { "-" })
            append("; host=")
            append(event.host.ifBlank { "-" })
            append("; route=")
            append(event.routeKind.ifBlank { "-" })
            event.byteCount?.let {
                append("; bytes=")
                append(it)
            }
            event.elapsedMs?.let {
                append("; elapsedMs=")
                // Locale.US keeps the decimal separator a dot whatever the device locale is.
                append(String.format(Locale.US, "%.2f", it))
            }
            event.details?.let {
                if (it.isNotBlank()) {
                    append("; details=")
                    // Only the first 180 characters of the details are kept.
                    append(it.take(180))
                }
            }
        },
    )
}
