/*
 * IOException with a fixed message for a parked or leased direct route.
 */
package com.alnemex.android.push

import java.io.IOException

/**
 * No cause is attached.
 */
public class AlneMexPeerPushTransportDeferredException : IOException(
    "Direct push route is parked or another transport owns its persisted peer lease",
)
