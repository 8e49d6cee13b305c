/*
 * Ties a media identity to a local file path and materialization revision.
 */
package com.alnemex.android.ui.wallet

internal data class FullscreenSqlLocalRenderAuthority(
    val identity: FullscreenSqlMediaIdentity,
    val localPath: String,
    val materializationRevision: Long
)
