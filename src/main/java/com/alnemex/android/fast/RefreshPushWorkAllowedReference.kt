package com.alnemex.android.fast

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [FastLocalFinalizationRuntime.refreshPushWorkAllowed].
 */
internal class RefreshPushWorkAllowedReference(
    runtime: FastLocalFinalizationRuntime,
) : FunctionReferenceImpl(0, runtime, FastLocalFinalizationRuntime::class.java, "refreshPushWorkAllowed", "refreshPushWorkAllowed\$app_release()Z", 0), () -> Boolean {
    /**
     * Reads through the captured runtime on every call, so the answer reflects current state, not
     * state at construction.
     */
    override fun invoke(): Boolean = (receiver as FastLocalFinalizationRuntime).refreshPushWorkAllowed()
}
