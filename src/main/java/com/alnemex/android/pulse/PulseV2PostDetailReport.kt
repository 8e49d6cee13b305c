package com.alnemex.android.pulse

/** Reports the post through the detail controller. */
class PulseV2PostDetailReport(
    private val controller: PulseV2PostDetailController,
    private val post: PulseV2Post,
) {
    suspend operator fun invoke() {
        // Suspends until the controller finishes; its exceptions reach the caller.
        controller.report(post)
    }
}
