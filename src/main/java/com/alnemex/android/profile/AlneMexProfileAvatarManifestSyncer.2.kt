package com.alnemex.android.profile

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The default steps run in order on the IO dispatcher; a throw from one step skips the steps after
 * it.
 */
internal fun CoroutineScope.launchTargetedProfileAvatarReconcile(
    context: Context,
    address: String,
    reconcile: suspend () -> Unit = {
        val appContext = context.applicationContext
        ProfileAvatarV2Coordinator(appContext)
            .sendCapabilityAckForExistingActivity(address)
        AlneMexProfileAvatarManifestSyncer(appContext).syncAddress(address, force = true)
        AlneMexKnsAvatarMaterializer(appContext).refresh(address)
    },
): Job = launch(Dispatchers.IO) {
    // Best-effort: cancellation propagates, any other failure is ignored.
    try {
        reconcile()
    } catch (e: CancellationException) {
        // Rethrown so cancelling the launching scope still stops this job instead of being
        // swallowed as an ordinary failure.
        throw e
    } catch (_: Throwable) {
    }
}
