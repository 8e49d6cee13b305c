/*
 * The two runtime decision statuses, blocked or evaluated, with wire strings.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetRuntimeStatus(
    val wireValue: String,
) {
    Blocked("blocked"),
    Evaluated("evaluated"),
}
