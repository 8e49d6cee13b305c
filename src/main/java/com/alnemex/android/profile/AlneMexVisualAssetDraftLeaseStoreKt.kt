/*
 * Trims and US-locale lowercases a lease value, giving null when blank.
 */
package com.alnemex.android.profile

import java.util.Locale

internal fun normalizedLeaseValue(value: String?): String? =
    value?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() }
