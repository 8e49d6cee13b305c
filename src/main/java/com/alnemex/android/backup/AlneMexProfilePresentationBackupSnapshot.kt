/*
 * Bundles the profile presentation sidecar JSON, its assets and the portable preference strings.
 */
package com.alnemex.android.backup

import org.json.JSONObject

internal data class AlneMexProfilePresentationBackupSnapshot(
    val sidecar: JSONObject,
    val assets: List<AlneMexProfilePresentationBackupAsset>,
    val portableProfilePreferences: Map<String, String>
)
