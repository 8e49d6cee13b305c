package com.alnemex.android.ui.wallet

import android.content.Context

suspend fun resolveDirectChatContact(
    appContext: Context?,
    rawAddressOrDomain: String,
    alias: String?
): String {
    // A null appContext throws NullPointerException here.
    return createDirectChatContact(
        appContext!!,
        rawAddressOrDomain,
        alias
    )
}
