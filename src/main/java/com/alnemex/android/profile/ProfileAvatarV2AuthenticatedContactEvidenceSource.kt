/*
 * Names where contact evidence comes from; a signed invite is the only kind.
 */
package com.alnemex.android.profile

enum class ProfileAvatarV2AuthenticatedContactEvidenceSource {
    SignedInvite,
}
