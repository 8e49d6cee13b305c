/*
 * Reads the default fast-send route mode from its preference store.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.fast.FastSendRouteDefaultMode
import com.alnemex.android.fast.FastSendRoutePreferenceStore

/**
 * Takes no conversation, so the default is not tied to any peer.
 */
private suspend fun loadDefaultSendRoute(
    store: FastSendRoutePreferenceStore,
): FastSendRouteDefaultMode = store.loadDefault()
