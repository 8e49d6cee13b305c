/*
 * Distinguishes smoke scenarios where Android receives the message from those where it sends.
 */
package com.alnemex.android.ui.wallet

enum class ChatReceiptSmokeDirection {
    AndroidReceives,
    AndroidSends,
}
