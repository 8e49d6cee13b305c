package com.alnemex.android.ui.wallet

import com.alnemex.android.i18n.alnemexLocale
import com.alnemex.android.i18n.alnemexText
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

private fun localDate(timestampMs: Long): LocalDate =
    Instant.ofEpochMilli(timestampMs).atZone(ZoneId.systemDefault()).toLocalDate()

/**
 * The local calendar day of a timestamp, such as "2026-12-15"; equal keys mean the same day.
 */
fun localDayKey(timestampMs: Long): String = localDate(timestampMs).toString()

/**
 * "Heute", "Gestern" or the medium local date.
 */
fun formatDaySeparator(timestampMs: Long): String {
    val day = localDate(timestampMs)
    val today = LocalDate.now(ZoneId.systemDefault())
    return when (day) {
        today -> alnemexText("Heute")
        today.minusDays(1) -> alnemexText("Gestern")
        else -> day.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(alnemexLocale()))
    }
}

/**
 * Same sender, same non-negative seed, whatever the case or surrounding spaces.
 */
fun stableReplySenderAccentSeed(senderKey: String): Int =
    senderKey.trim().lowercase(Locale.ROOT).hashCode() and Int.MAX_VALUE
