package com.alnemex.android.pulse

// Default per-item selector that yields no value.
object PulseV2StatusBadgeRowNullKey : (Any?) -> Nothing? by { null }
