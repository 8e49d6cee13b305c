package com.alnemex.android

import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.alnemex.android.stubs.AndroidKeyStoreStandIn
import java.time.Duration
import org.robolectric.shadows.ShadowChoreographer

/**
 * The app under the Robolectric host (robolectric.properties names it for every test and the start
 * command). Before AlneMexApplication starts, it gives the app what a device gives it first: the
 * Android key store (its stand-in, stubs/android-keystore) and androidx.startup's WorkManager
 * initialisation, here through WorkManager's test initialiser with the default configuration and
 * executors, as the manifest's InitializationProvider would, and ML Kit's context, as the manifest's
 * MlKitInitProvider would (the scanners' barcode client needs it).
 */
class TestAlneMexApplication : AlneMexApplication() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().build(),
            WorkManagerTestInitHelper.ExecutorsMode.PRESERVE_EXECUTORS,
        )
        MlKitContext.initializeIfNeeded(this)
        super.onCreate()
    }
}

/**
 * Frames every 16 ms of the main looper's clock, as on a device: Robolectric's default answers a
 * frame request at the same time, so a screen with a running frame loop never lets the looper idle.
 * The start command and the tests that open such screens call it first.
 */
internal fun pacedFrames() {
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
}
