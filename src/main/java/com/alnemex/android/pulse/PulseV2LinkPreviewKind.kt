/*
 * Platform categories that decide a link preview's label and media layout.
 */
package com.alnemex.android.pulse

enum class PulseV2LinkPreviewKind {
    Youtube,
    XPost,
    Instagram,
    TikTok,
    Vimeo,
    DirectVideo,
    Generic,
}
