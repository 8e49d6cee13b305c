package com.alnemex.android.pulse

/** Hides the post through the detail controller. */
class PulseV2PostDetailHide(
    private val controller: PulseV2PostDetailController,
    private val post: PulseV2Post,
) {
    suspend operator fun invoke() {
        // Waits for the controller to hide the post before returning.
        controller.hide(post)
    }
}
