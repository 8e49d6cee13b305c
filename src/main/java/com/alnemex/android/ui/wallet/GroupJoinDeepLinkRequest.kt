/*
 * Plain value bundling two numeric ids, an operation id and a raw join code.
 */
package com.alnemex.android.ui.wallet

data class GroupJoinDeepLinkRequest(
    val requestId: Long,
    val presentationId: Long,
    val operationId: String,
    val rawJoinCode: String,
)
