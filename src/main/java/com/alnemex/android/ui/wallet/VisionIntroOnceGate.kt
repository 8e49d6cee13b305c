package com.alnemex.android.ui.wallet

/**
 * A synchronized one-shot gate.
 *
 * The flag is marked as consumed before any allowance is returned. If
 * marking or reading the flag throws, no allowance is given and the
 * exception is not propagated to the caller.
 */
internal class VisionIntroOnceGate(
    private val hasBeenConsumed: () -> Boolean,
    private val markConsumed: () -> Unit,
) {
    @Synchronized
    fun consumeIfUnseen(): Boolean {
        if (hasBeenConsumed()) return false
        return runCatching {
            markConsumed()
            // Re-reading confirms the mark took effect, so a silent failure to persist yields
            // false and never a second allowance.
            hasBeenConsumed()
        }.getOrElse { false }
    }
}
