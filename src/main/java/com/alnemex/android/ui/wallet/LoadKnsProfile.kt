/*
 * Returns whatever the client's cached lookup gives for the normalized name, which may be null.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.profile.KnsProfileClient
import com.alnemex.android.profile.KnsProfileInfo

internal suspend fun loadKnsProfile(client: KnsProfileClient, normalized: String): KnsProfileInfo? =
    client.cached(normalized)
