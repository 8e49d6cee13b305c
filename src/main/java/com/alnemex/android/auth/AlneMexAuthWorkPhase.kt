/*
 * Names the phases a Working state can report, listed in declaration order.
 */
package com.alnemex.android.auth

enum class AlneMexAuthWorkPhase {
    RequestingChallenge,
    Signing,
    Approving,
}
