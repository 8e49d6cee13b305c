/*
 * Records whether an auth link came from a QR code or a deep link.
 */
package com.alnemex.android.auth

enum class AuthLinkSource {
    QrCode,
    DeepLink,
}
