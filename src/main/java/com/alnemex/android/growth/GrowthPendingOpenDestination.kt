/*
 * Lists two destinations, Requests and Chats, without any attached behavior.
 */
package com.alnemex.android.growth

enum class GrowthPendingOpenDestination {
    Requests,
    Chats,
}
