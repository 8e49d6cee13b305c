/*
 * Maps avatar response statuses to their wire strings. fromWireValue needs an exact,
 * case-sensitive match and returns null for null or unknown input.
 */
package com.alnemex.android.profile

enum class ProfileAvatarResponseStatusV2(val wireValue: String) {
    NotModified("not_modified"),
    State("state"),
    TemporarilyUnavailable("temporarily_unavailable");

    companion object {
        fun fromWireValue(raw: String?): ProfileAvatarResponseStatusV2? =
            entries.firstOrNull { it.wireValue == raw }
    }
}
