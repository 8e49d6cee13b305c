/*
 * Names the three origins a relay upload route's host list can come from.
 */
package com.alnemex.android.chat

enum class RelayUploadRouteSource {
    AutomaticPool,
    OwnServerOverride,
    SharedServerOverride,
}
