/*
 * Wraps System.currentTimeMillis as a zero-argument function object that returns a fresh Long
 * timestamp each time it is invoked.
 */
package com.alnemex.android.groups

import kotlin.jvm.functions.Function0

internal object CurrentTimeMillisReference :
    kotlin.jvm.internal.FunctionReferenceImpl(
        0,
        System::class.java,
        "currentTimeMillis",
        "currentTimeMillis()J",
        0
    ),
    Function0<Long> {
    override fun invoke(): Long = System.currentTimeMillis()
}
