/*
 * Lists where a resolved avatar's state came from, remote or local.
 */
package com.alnemex.android.profile

internal enum class AlneMexResolvedProfileAvatarSource {
    V2,
    V1,
    LocalV2,
    LocalV1,
    Fallback
}
