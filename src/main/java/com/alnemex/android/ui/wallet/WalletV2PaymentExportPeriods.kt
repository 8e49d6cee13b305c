/*
 * Turns a preset, the current time and a time zone into a half-open millisecond range for a
 * payment export, or null if the range cannot be built or fails its checks. Year boundaries are
 * computed at local midnight in the given zone.
 */
package com.alnemex.android.ui.wallet

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

internal object WalletV2PaymentExportPeriods {

    /**
     * Any thrown exception yields null, so callers test for null and never catch. This covers
     * failed require checks, missing custom bounds and java.time range errors.
     */
    fun resolve(
        preset: WalletV2PaymentExportPeriodPreset,
        nowMillis: Long,
        zoneId: ZoneId,
        customStartInclusiveMillis: Long? = null,
        customEndExclusiveMillis: Long? = null,
    ): WalletV2PaymentExportPeriod? {
        return runCatching {
            require(nowMillis >= 0)
            // The year depends on the zone. An instant 30 minutes before UTC midnight on New
            // Year's Eve already falls in the next year at UTC+1.
            val currentYear = Instant.ofEpochMilli(nowMillis)
                .atZone(zoneId)
                .year
            val currentYearStart = startOfYear(currentYear, zoneId)
            val period = when (preset) {
                WalletV2PaymentExportPeriodPreset.CurrentCalendarYear ->
                    WalletV2PaymentExportPeriod(currentYearStart, nowMillis)
                WalletV2PaymentExportPeriodPreset.PreviousCalendarYear ->
                    WalletV2PaymentExportPeriod(
                        startInclusiveMillis = startOfYear(currentYear - 1, zoneId),
                        endExclusiveMillis = currentYearStart,
                    )
                WalletV2PaymentExportPeriodPreset.Custom ->
                    WalletV2PaymentExportPeriod(
                        requireNotNull(customStartInclusiveMillis),
                        requireNotNull(customEndExclusiveMillis),
                    )
            }
            // These checks apply to every preset. A custom range that reaches past now is
            // rejected, not clamped.
            require(period.startInclusiveMillis >= 0)
            require(period.endExclusiveMillis > period.startInclusiveMillis)
            require(period.endExclusiveMillis <= nowMillis)
            period
        }.getOrNull()
    }

    /**
     * Truncates to local midnight in the zone. resolve does not call this. If midnight falls in a
     * daylight-saving gap, java.time returns the earliest valid time that day.
     */
    fun startOfDay(millis: Long, zoneId: ZoneId): Long =
        Instant.ofEpochMilli(millis)
            .atZone(zoneId)
            .toLocalDate()
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()

    /**
     * Epoch millis of 1 January, 00:00 local time in the zone.
     */
    private fun startOfYear(year: Int, zoneId: ZoneId): Long =
        LocalDate.of(year, 1, 1)
            .atStartOfDay(zoneId)
            .toInstant()
            .toEpochMilli()
}
