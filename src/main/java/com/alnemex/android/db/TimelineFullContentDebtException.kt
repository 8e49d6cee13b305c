/*
 * Signals an unavailable inline attachment, exposing its debt code.
 */
package com.alnemex.android.db

class TimelineFullContentDebtException(
    val debtCode: String,
) : IllegalStateException("Inline attachment is unavailable: $debtCode")
