package com.alnemex.android.fast

/**
 * A proof must carry exactly these type and algorithm strings, or it is Invalid.
 */
const val fastSenderProofType = "alnemex_fast_sender_proof_v1"

const val fastSenderProofAlgorithm = "schnorr-secp256k1-raw-v1"
