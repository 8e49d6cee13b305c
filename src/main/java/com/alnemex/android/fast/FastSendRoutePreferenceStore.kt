/*
 * Persists a send route override per peer and one global default, then combines them, with a peer
 * override winning over the default. The public constructor backs it with a private
 * SharedPreferences file, while the internal one accepts any storage. Peer keys are trimmed and
 * lowercased before use.
 */
package com.alnemex.android.fast

import android.content.Context
import java.util.Locale

class FastSendRoutePreferenceStore internal constructor(
  private val storage: FastSendRoutePreferenceStorage,
) {
  constructor(context: Context) : this(
    SharedPreferencesFastSendRoutePreferenceStorage(
      context.applicationContext.getSharedPreferences(
        "alnemex_fast_send_route_preferences",
        Context.MODE_PRIVATE,
      )
    )
  )

  /**
   * With no automatic mode given, a stored Automatic default resolves to Chain.
   */
  fun load(peerAddress: String): FastSendRouteMode =
    load(peerAddress, FastSendRouteMode.Chain)

  /**
   * For example, no override with a stored default of "automatic" returns automaticMode, while a
   * stored override of "fast" returns Fast whatever the default is.
   */
  fun load(
    peerAddress: String,
    automaticMode: FastSendRouteMode,
  ): FastSendRouteMode =
    loadOverride(peerAddress) ?: loadDefault().resolve(automaticMode)

  /**
   * Returns null only when no value exists under the key; a stored but unrecognized value still
   * yields Chain.
   */
  fun loadOverride(peerAddress: String): FastSendRouteMode? =
    storage.readString(preferenceKey(peerAddress))?.let { FastSendRouteMode.fromStorage(it) }

  fun loadDefault(): FastSendRouteDefaultMode =
    FastSendRouteDefaultMode.fromStorage(storage.readString(defaultKey))

  fun save(peerAddress: String, mode: FastSendRouteMode): FastSendRouteMode {
    storage.writeStrings(mapOf(preferenceKey(peerAddress) to mode.storageValue))
    return mode
  }

  /**
   * Removes only the peer override, so later loads fall back to the default.
   */
  fun clear(peerAddress: String) {
    storage.remove(preferenceKey(peerAddress))
  }

  fun saveDefault(mode: FastSendRouteDefaultMode): FastSendRouteDefaultMode {
    storage.writeStrings(mapOf(defaultKey to mode.storageValue))
    return mode
  }

  /**
   * Sets the persistent default to [FastSendRouteDefaultMode.Fast] and stores
   * [FastSendRouteMode.Fast] as the override for [peerAddress] in one write.
   */
  fun saveFastAsDefaultForPeer(peerAddress: String): FastSendRouteMode {
    // Both keys go in a single writeStrings call rather than two separate saves.
    storage.writeStrings(
      mapOf(
        defaultKey to FastSendRouteDefaultMode.Fast.storageValue,
        preferenceKey(peerAddress) to FastSendRouteMode.Fast.storageValue,
      )
    )
    return FastSendRouteMode.Fast
  }

  /**
   * Locale.US keeps lowercasing the same across device locales, so " Peer " and "peer" share one
   * key.
   */
  private fun preferenceKey(peerAddress: String): String =
    "send_route:${peerAddress.trim().lowercase(Locale.US)}"

  private companion object {
    const val defaultKey = "send_route_default"
  }
}
