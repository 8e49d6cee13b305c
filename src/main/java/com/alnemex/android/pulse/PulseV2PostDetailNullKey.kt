package com.alnemex.android.pulse

/**
 * A lambda that ignores its argument and always returns null.
 */
private val PulseV2PostDetailNullKey = { _: Any? -> null }
