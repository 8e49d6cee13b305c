package com.alnemex.android.ui.wallet

/**
 * Kinds of conversation an accepted attachment can go to.
 */
internal enum class ChatAcceptedAttachmentDestination {
    Direct,
    Group
}
