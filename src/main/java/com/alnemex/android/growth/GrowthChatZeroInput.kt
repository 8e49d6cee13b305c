/*
 * Bundles eight boolean flags into one immutable value with generated equality, hashing and copy
 * support.
 */
package com.alnemex.android.growth

data class GrowthChatZeroInput(
    val inventoryReady: Boolean,
    val isSearching: Boolean,
    val hasSearchResults: Boolean,
    val pendingInvite: Boolean,
    val hasContacts: Boolean,
    val hasDirectChats: Boolean,
    val hasGroupChats: Boolean,
    val growthEmptyEnabled: Boolean
)
