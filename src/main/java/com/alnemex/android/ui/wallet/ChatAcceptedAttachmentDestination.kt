/*
 * Tells whether an accepted attachment goes to a direct or a group conversation.
 */
package com.alnemex.android.ui.wallet

enum class ChatAcceptedAttachmentDestination {
    Direct,
    Group
}
