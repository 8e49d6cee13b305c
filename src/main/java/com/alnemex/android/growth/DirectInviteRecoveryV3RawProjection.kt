package com.alnemex.android.growth

/**
 * The raw upstream projection, before any exact-wire barrier. `payload` carries the raw projected payload text,
 * which crosses the exact-wire barrier before it is used as wire bytes.
 */
internal data class DirectInviteRecoveryV3RawProjection(
    val transactionId: DirectInviteRecoveryV3ProjectedField<String>,
    val isAccepted: DirectInviteRecoveryV3ProjectedField<Boolean?>,
    val payload: DirectInviteRecoveryV3ProjectedField<String?>,
    val inputs: DirectInviteRecoveryV3ProjectedField<List<DirectInviteRecoveryV3ProjectedInput>?>,
)
