/*
 * Lists the kinds of content a resolved avatar can carry.
 */
package com.alnemex.android.profile

internal enum class AlneMexResolvedProfileAvatarKind {
    Image,
    Emoji,
    Kns,
    None,
    Fallback
}
