/*
 * Maps raw row keys to geometry strings at one point in time.
 */
package com.alnemex.android.ui.wallet

data class ChatMediaGeometrySnapshot(
    val geometryByRawRowKey: Map<String, String>,
)
