package com.alnemex.android.pulse

/** Refreshes the post through the detail controller. */
class PulseV2PostDetailRefresh(
    private val controller: PulseV2PostDetailController,
) {
    suspend operator fun invoke() {
        // Suspends until the refresh completes; failures propagate to the caller.
        controller.refreshPost()
    }
}
