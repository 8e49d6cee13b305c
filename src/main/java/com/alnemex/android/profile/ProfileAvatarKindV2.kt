/*
 * Maps avatar kinds to wire strings; unknown or null wire values parse to null.
 */
package com.alnemex.android.profile

enum class ProfileAvatarKindV2(val wireValue: String) {
    Image("image"), Emoji("emoji"), Kns("kns"), None("none");

    companion object {
        fun fromWireValue(raw: String?): ProfileAvatarKindV2? =
            entries.firstOrNull { it.wireValue == raw }
    }
}
