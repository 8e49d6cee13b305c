/*
 * Lists the message kinds whose chat receipts the smoke run checks.
 */
package com.alnemex.android.ui.wallet

enum class ChatReceiptSmokePayloadCase {
    Text,
    Image,
    Video,
    File,
    Voice
}
