/*
 * Carries ready row keys, outbound media anchors and their remember key together as one value.
 */
package com.alnemex.android.ui.wallet

internal data class DirectChatMediaReplacementPreparedState(
    val readyRowKeys: Set<String>,
    val outboundAnchors: List<MediaReplacementAnchor>,
    val rememberKey: DirectChatMediaReplacementRememberKey
)
