/*
 * Lists four dispositions, each paired with a fixed lowercase string.
 */
package com.alnemex.android.wallet

enum class GuardedMainnetHighWaterDisposition(val wireValue: String) {
    Inserted("inserted"),
    Advanced("advanced"),
    Observed("observed"),
    Unchanged("unchanged"),
}
