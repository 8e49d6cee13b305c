/*
 * Adapts the runtime to a () -> Boolean that returns refreshPushWorkAllowed's result on each call.
 */
package com.alnemex.android.fast


/**
 * Bound reference to [FastLocalFinalizationRuntime.refreshPushWorkAllowed].
 */
internal class RefreshPushWorkAllowedReference(
    private val runtime: FastLocalFinalizationRuntime,
) : () -> Boolean {
    override fun invoke(): Boolean = runtime.refreshPushWorkAllowed()
}
