package com.alnemex.android.growth

/** Internal, non-Parcelable proof-boundary label with no secret or transport material. */
internal data object DirectInviteRecoveryV3ReceiptCommittedProvenance
