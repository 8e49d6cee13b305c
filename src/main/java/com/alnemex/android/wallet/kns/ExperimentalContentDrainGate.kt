package com.alnemex.android.wallet.kns

/** Marks the content drain gate API, which callers use only by opting in. */
@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalContentDrainGate
