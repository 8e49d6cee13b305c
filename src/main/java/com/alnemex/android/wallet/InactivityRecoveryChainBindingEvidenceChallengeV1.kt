package com.alnemex.android.wallet

/** Challenge scoped to a chain-binding request and its evidence. */
class InactivityRecoveryChainBindingEvidenceChallengeV1 internal constructor(
    val schemaVersion: Int,
    val type: String,
    val watchtowerId: String,
    val attestorPublicKeyHex: String,
    val audience: String,
    val challengeNonce: String,
    val challengeIssuedAtMillis: Long,
    val chainBindingRequestSha256: String,
    val chainBindingEvidenceSha256: String,
    val networkId: String,
    val revisionSha256: String,
    internal val contextBytes: ByteArray,
    internal val issuedAtMonotonicMillis: Long
)
