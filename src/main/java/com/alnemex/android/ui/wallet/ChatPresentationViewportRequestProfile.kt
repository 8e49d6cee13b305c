/*
 * Pairs an owner count to request with the bitmap surface used.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.db.SqlPresentationBitmapSurface

internal data class ChatPresentationViewportRequestProfile(
    val requestedOwnerCount: Int,
    val bitmapSurface: SqlPresentationBitmapSurface,
)
