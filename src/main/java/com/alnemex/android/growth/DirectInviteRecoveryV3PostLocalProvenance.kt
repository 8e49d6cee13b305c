package com.alnemex.android.growth

/** Non-forgeable factory marker for selected post-local recovery values. */
internal data object DirectInviteRecoveryV3PostLocalProvenance
