package com.alnemex.android.profile

import com.alnemex.android.db.ContactConnectionEligibilityPolicy
import com.alnemex.android.db.ContactEntity
import java.util.Locale

/**
 * Returns the persisted contact only when it is connected and its address matches the expected
 * peer address.
 */
object ProfileAvatarV2ContactPromotionPolicy {
    fun establishedContact(
        expectedPeerAddress: String,
        persistedContact: ContactEntity?,
    ): ContactEntity? {
        // Compared trimmed and lowercase; a blank expected address never matches.
        val expected = expectedPeerAddress.trim().lowercase(Locale.US)
        val actual = persistedContact?.address?.trim()?.lowercase(Locale.US)
        return persistedContact.takeIf {
            ContactConnectionEligibilityPolicy.isConnected(it) &&
                expected.isNotEmpty() &&
                actual == expected
        }
    }
}
