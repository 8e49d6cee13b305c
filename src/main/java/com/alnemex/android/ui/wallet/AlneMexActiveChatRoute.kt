/*
 * Three values for which chat route is active; None means no chat.
 */
package com.alnemex.android.ui.wallet

enum class AlneMexActiveChatRoute {
    None,
    Direct,
    Group,
}
