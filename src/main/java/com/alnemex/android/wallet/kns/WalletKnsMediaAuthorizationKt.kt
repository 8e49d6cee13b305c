package com.alnemex.android.wallet.kns

import java.util.Locale
import java.util.UUID

/**
 * Only the lowercase canonical form passes; uppercase or unparsable input gives false.
 */
internal fun String.isCanonicalMediaUuid(): Boolean =
    runCatching { UUID.fromString(this).toString().lowercase(Locale.US) == this }.getOrDefault(false)

/**
 * For example, saturatingAdd(Long.MAX_VALUE - 1, 5) returns Long.MAX_VALUE.
 */
private fun saturatingAdd(left: Long, right: Long): Long =
    if (left > Long.MAX_VALUE - right) Long.MAX_VALUE else left + right
