package com.alnemex.android.ui.wallet

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * KAS amount for compact display: at most two decimals, rounded down so an amount is never shown
 * larger than it is, trailing zeros dropped. Example: 123_456_789 sompi gives "1.23".
 */
internal fun formatProfileKaspaCompact(sompi: ULong): String =
    BigDecimal(sompi.toString()).movePointLeft(8).setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString()
