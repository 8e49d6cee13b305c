package com.alnemex.android.ui.wallet

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Files need a target directory: the actions and the summary of the visual items already saved
 * wait in the pending states while the directory picker is open; its result saves them.
 */
internal fun requestFileSave(
    fileSaveDirectoryLauncher: ManagedActivityResultLauncher<Uri?, Uri?>,
    pendingFileSaveActions: MutableState<List<SqlAttachmentActionDescriptor>>,
    pendingVisualSaveSummary: MutableState<DeviceSaveSummary?>,
    descriptors: List<SqlAttachmentActionDescriptor>,
    visualSummary: DeviceSaveSummary = DeviceSaveSummary(),
) {
    pendingFileSaveActions.value = descriptors
    pendingVisualSaveSummary.value = visualSummary
    fileSaveDirectoryLauncher.launch(null)
}
