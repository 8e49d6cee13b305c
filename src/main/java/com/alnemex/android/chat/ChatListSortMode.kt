/*
 * Lists the orders a chat list can use; Recent is the default.
 */
package com.alnemex.android.chat

enum class ChatListSortMode {
    Recent,
    Name,
    Manual,
}
