/*
 * Loads the presence settings from their store in one suspending call.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.push.AlneMexPresenceSettings
import com.alnemex.android.push.AlneMexPresenceSettingsStore

private suspend fun loadPresenceSettings(
    store: AlneMexPresenceSettingsStore,
): AlneMexPresenceSettings = store.load()
