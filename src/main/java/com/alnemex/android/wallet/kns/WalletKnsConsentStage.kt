/*
 * Stages of a KNS consent, from preview to authorized, cancelled or expired.
 */
package com.alnemex.android.wallet.kns

enum class WalletKnsConsentStage {
    Preview,
    Acknowledged,
    Authenticating,
    Authorized,
    Cancelled,
    Expired
}
