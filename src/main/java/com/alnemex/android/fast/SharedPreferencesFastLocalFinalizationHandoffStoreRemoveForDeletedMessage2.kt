package com.alnemex.android.fast

import com.alnemex.android.backup.AlneMexAvatarV2FastBackupExclusionStore
import kotlinx.coroutines.sync.withLock

/**
 * Removes the handoff and owner entries for a deleted message under the shared preferences lock.
 * Returns false and changes nothing when the id is empty or a stored record belongs to another
 * authority or id.
 */
internal suspend fun SharedPreferencesFastLocalFinalizationHandoffStore.removeForDeletedMessageSuspended(
    fastMessageId: String,
    authority: FastLocalFinalizationAuthority,
): Boolean = SharedPreferencesFastLocalFinalizationHandoffStore.preferencesMutex.withLock {
    val id = normalizedFinalizationValue(fastMessageId)
    if (id.isEmpty()) {
        return@withLock false
    }
    val handoffKey = preferenceKey(authority, id)
    val handoff = preferences.getString(handoffKey, null)?.let { decodeHandoff(it) }
    if (
        handoff != null &&
        (handoff.authority != authority || handoff.fastMessageId != id)
    ) {
        return@withLock false
    }
    val ownerKey = messageOwnerPreferenceKey(id)
    val owner = preferences.getString(ownerKey, null)?.let { decodeMessageOwnerProvenance(it) }
    if (
        owner != null &&
        (owner.authority != authority || owner.fastMessageId != id)
    ) {
        return@withLock false
    }
    if (
        (handoff?.transientControl == true) ||
        (owner?.transientControl == true)
    ) {
        // Transient-control records drop their backup exclusion first. If that fails, && skips the
        // edit, so both entries stay.
        val excluded = AlneMexAvatarV2FastBackupExclusionStore.remove(appContext, id)
        return@withLock excluded && preferences.edit()
            .remove(handoffKey)
            .remove(ownerKey)
            .commit()
    }
    preferences.edit()
        .remove(handoffKey)
        .remove(ownerKey)
        .commit()
}
