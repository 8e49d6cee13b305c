/*
 * Lists the four outcomes a lifecycle write can report.
 */
package com.alnemex.android.wallet.inactivity

enum class InactivityLifecycleWriteResult {
    APPLIED,
    IDEMPOTENT,
    REPLAY,
    CONFLICT,
}
