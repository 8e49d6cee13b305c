package com.alnemex.android.fast

import com.alnemex.android.db.FastMessageEntity

// Per-message action that does nothing.
class FastReceiptUseCaseEntityAction {
    /**
     * Never suspends despite the modifier, so calling it per message adds no work.
     */
    suspend operator fun invoke(message: FastMessageEntity) {}
}
