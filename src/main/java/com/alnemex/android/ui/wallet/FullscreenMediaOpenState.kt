/*
 * Keeps the fullscreen media currently shown as Compose state, a reserved SQL identity still
 * awaiting its media, and one open job. launch builds a lazy coroutine, registers it with the job
 * owner, then starts it, so the body's own clean-up calls refer to a registered job. publish
 * releases the reservation only when the published media carries the same identity; dismiss
 * cancels the job and clears both.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * State for opening SQL-backed media fullscreen. It owns one open job at a
 * time, and an open can reserve a logical SQL identity that is released once
 * media with that identity is published or the viewer is dismissed.
 */
internal class FullscreenMediaOpenState {
    private val jobOwner = FullscreenMediaOpenJobOwner()

    var reservedOpenIdentity: FullscreenSqlMediaIdentity? = null
        private set

    var activeMedia: ChatFullscreenMedia? by mutableStateOf(null)
        private set

    fun reserve(identity: FullscreenSqlMediaIdentity) {
        reservedOpenIdentity = identity
    }

    fun publish(media: ChatFullscreenMedia) {
        activeMedia = media
        if (reservedOpenIdentity == media.identity) {
            reservedOpenIdentity = null
        }
    }

    fun cancelOpen() {
        jobOwner.cancel()
    }

    fun dismiss() {
        cancelOpen()
        reservedOpenIdentity = null
        activeMedia = null
    }

    fun launch(scope: CoroutineScope, workUiState: AlneMexWorkUiState, action: suspend () -> Unit) {
        // Declared before assignment because the coroutine body refers to its own Job; the LAZY
        // start ensures it is assigned before the body runs.
        lateinit var job: Job
        job = scope.launch(start = CoroutineStart.LAZY) {
            workUiState.error = null
            try {
                action()
            } catch (cause: CancellationException) {
                jobOwner.clearIf(job)
                throw cause
            } catch (cause: Throwable) {
                try {
                    if (shouldShowWalletErrorInUi(cause)) {
                        workUiState.error = localizedWalletActionError(cause)
                    }
                } finally {
                    jobOwner.clearIf(job)
                }
                // Other failures end here, after optional reporting, instead of propagating to the
                // scope.
                return@launch
            }
            jobOwner.clearIf(job)
        }
        jobOwner.replace(job)
        job.start()
    }
}
