package com.alnemex.android.pulse

/** Refreshes the post through the detail controller. */
class PulseV2PostDetailRefreshAgain(
    private val controller: PulseV2PostDetailController,
) {
    suspend operator fun invoke() {
        // Each invocation issues a fresh refreshPost call and waits for it.
        controller.refreshPost()
    }
}
