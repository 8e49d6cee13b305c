/*
 * Lists the visuals shown while fullscreen media is still pending.
 */
package com.alnemex.android.ui.wallet

enum class FullscreenPendingMediaVisual {
    SqlPoster,
    Failure,
    Loading,
}
