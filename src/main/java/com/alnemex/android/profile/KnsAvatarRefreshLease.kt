/*
 * Holds one refresh's key, its generation and the mutex shared by that key.
 */
package com.alnemex.android.profile

import kotlinx.coroutines.sync.Mutex

internal data class KnsAvatarRefreshLease(
    val key: String,
    val generation: Long,
    val mutex: Mutex,
)
