/*
 * Distinguishes smoke scenarios confined to Android from those requiring a peer device.
 */
package com.alnemex.android.ui.wallet

enum class ChatReceiptSmokeBoundary {
    AndroidOnly,
    RequiresPeerDevice,
}
