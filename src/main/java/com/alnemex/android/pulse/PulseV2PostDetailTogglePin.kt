package com.alnemex.android.pulse

/** Toggles the pin state of the post through the detail controller. */
class PulseV2PostDetailTogglePin(
    private val controller: PulseV2PostDetailController,
    private val post: PulseV2Post,
) {
    suspend operator fun invoke() {
        // Uses the post captured at construction, not any newer copy.
        controller.togglePin(post)
    }
}
