/*
 * Deletes any draft file; null means none, exceptions become failures.
 */
package com.alnemex.android.ui.wallet

internal suspend fun deleteVoiceDraftFile(state: AlneMexVoiceUiState): Result<Boolean?> =
    runCatching { state.draftFile?.delete() }
