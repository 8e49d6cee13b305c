/*
 * Layout info counts as changed when it is not the very object the request captured, even if its
 * contents are equal.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.foundation.lazy.LazyListLayoutInfo

internal fun LazyListLayoutInfo.layoutInfoChanged(request: ChatTailLayoutAnchorRequest): Boolean =
    this !== request.layoutInfoBeforeRequest
