/*
 * Result of a sender proof check: no proof, verified, or rejected.
 */
package com.alnemex.android.fast

enum class FastSenderProofStatus {
    Missing,
    Valid,
    Invalid,
}
