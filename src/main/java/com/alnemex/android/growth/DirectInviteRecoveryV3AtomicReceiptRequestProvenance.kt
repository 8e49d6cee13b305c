package com.alnemex.android.growth

/** Module-private marker identifying D6 commit requests built by their factory. */
internal data object DirectInviteRecoveryV3AtomicReceiptRequestProvenance
