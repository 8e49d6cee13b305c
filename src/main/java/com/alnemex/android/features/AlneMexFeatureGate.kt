/*
 * Decides whether a feature may be used, and supplies German title and message text, passed
 * through alnemexText, for when it may not. A feature is off when its key is in the build's locked
 * list; ContactInviteV2 also needs its own build flag.
 */
package com.alnemex.android.features

import com.alnemex.android.config.AlneMexRuntimeBuildConfig
import com.alnemex.android.i18n.alnemexText

object AlneMexFeatureGate {
    /**
     * Parsed once on first use: entries split on comma, semicolon, space, newline or tab, then
     * trimmed and lowercased, so "Groups; " locks "groups".
     */
    private val lockedKeys: Set<String> by lazy {
        AlneMexRuntimeBuildConfig.lockedFeatures
            .split(',', ';', ' ', '\n', '\t')
            .map { it.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()
    }

    fun isEnabled(feature: AlneMexFeature): Boolean =
        feature.key !in lockedKeys &&
            (feature != AlneMexFeature.ContactInviteV2 || AlneMexRuntimeBuildConfig.contactInviteV2Enabled)

    fun unavailableTitle(feature: AlneMexFeature): String = when (feature) {
        AlneMexFeature.Groups -> "Gruppen nicht verfuegbar".alnemexText()
        AlneMexFeature.ProfileAvatarBroadcast -> "Profilbild-Broadcast nicht verfuegbar".alnemexText()
        AlneMexFeature.ContactInviteV2 -> "Funktion nicht verfuegbar".alnemexText()
    }

    fun unavailableMessage(feature: AlneMexFeature): String = when (feature) {
        AlneMexFeature.Groups ->
            "Gruppen sind in dieser Version noch nicht verfuegbar.".alnemexText()
        AlneMexFeature.ProfileAvatarBroadcast ->
            "Profilbild und Avatar-Broadcast sind in dieser Version noch nicht verfuegbar.".alnemexText()
        AlneMexFeature.ContactInviteV2 ->
            "Funktion nicht verfuegbar".alnemexText()
    }
}
