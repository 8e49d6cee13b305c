package com.alnemex.android.wallet

/**
 * Creation is separate from lookup. Callers may create a key only
 * after proving that no protected high-water state or journal artifact exists.
 */
interface GuardedMainnetHighWaterKeyProvider {
    /**
     * Lookup alone never licenses key creation; creation is a separate call.
     */
    fun lookup(): GuardedMainnetHighWaterKeyState
    fun createAfterSidecarAbsenceProof(): GuardedMainnetHighWaterKeyState
}
