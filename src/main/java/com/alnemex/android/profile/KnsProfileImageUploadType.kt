/*
 * Names the two image uploads; rawName feeds the signing message and file name.
 */
package com.alnemex.android.profile

enum class KnsProfileImageUploadType(val rawName: String) {
    Avatar("avatar"),
    Banner("banner"),
}
