/*
 * Forwards to the store's publishCommittedRestorePostimage and does no other work.
 */
package com.alnemex.android.backup

import com.alnemex.android.profile.ProfilePresentationSqlStore

internal fun publishRestorePostimage(store: ProfilePresentationSqlStore) {
    store.publishCommittedRestorePostimage()
}
