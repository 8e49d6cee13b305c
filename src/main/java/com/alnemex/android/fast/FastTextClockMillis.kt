package com.alnemex.android.fast

/** Wall-clock source in milliseconds. */
internal val fastTextClockMillis: () -> Long = System::currentTimeMillis
