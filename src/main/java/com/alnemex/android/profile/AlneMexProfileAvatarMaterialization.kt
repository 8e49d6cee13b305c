/*
 * Records whether a resolved avatar's image is available, missing, or not needed.
 */
package com.alnemex.android.profile

internal enum class AlneMexProfileAvatarMaterialization {
    Ready,
    Missing,
    NotRequired,
}
