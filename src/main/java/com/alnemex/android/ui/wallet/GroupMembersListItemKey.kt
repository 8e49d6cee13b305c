package com.alnemex.android.ui.wallet

// Default content type for the member list: always null.
private object GroupMembersListItemKey : (Any?) -> Nothing? {
    /**
     * Returning null for every participant puts all member rows under one content type.
     */
    override fun invoke(participant: Any?): Nothing? = null
}
