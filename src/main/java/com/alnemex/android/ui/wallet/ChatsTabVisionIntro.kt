/*
 * Suspending check that decides whether the vision intro dialog shows on the chats tab.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.CoroutineScope

internal class ChatsTabVisionIntro(
    private val growthZeroSurfaceActive: Boolean,
    private val visionIntroOnceGate: VisionIntroOnceGate,
    private val showVisionIntroDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val searchQuery: androidx.compose.runtime.MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit {
                // An active growth-zero surface always hides the dialog and never asks the
                // once-gate.
                if (growthZeroSurfaceActive) {
                    showVisionIntroDialog.value = false
                } else if (searchQuery.value.isBlank() && visionIntroOnceGate.consumeIfUnseen()) {
                    showVisionIntroDialog.value = true
                }
    }
}
