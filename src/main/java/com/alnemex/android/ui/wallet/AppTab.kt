package com.alnemex.android.ui.wallet

/** The tabs of the wallet root's Home screen. */
enum class AppTab {
    Chats,
    Requests,
    Pulse,
    Home,
}
