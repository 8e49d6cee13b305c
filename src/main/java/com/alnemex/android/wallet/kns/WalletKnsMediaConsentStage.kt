/*
 * Consent flow stages; the flow rejects further steps in Authorized, Cancelled or Expired.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsMediaConsentStage {
    Preview,
    Acknowledged,
    Authenticating,
    Authorized,
    Cancelled,
    Expired,
}
