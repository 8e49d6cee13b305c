/*
 * Chooses which fee policy a decision converts to: Legacy or Toccata.
 */
package com.alnemex.android.wallet

enum class ToccataFeePolicyMode {
    Legacy,
    Toccata,
}
