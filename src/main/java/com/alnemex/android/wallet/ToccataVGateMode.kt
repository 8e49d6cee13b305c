/*
 * Requested V-gate behaviour: automatic, or forced off or on for debugging.
 */
package com.alnemex.android.wallet

enum class ToccataVGateMode {
    Auto,
    ForceOff,
    ForceOn,
}
