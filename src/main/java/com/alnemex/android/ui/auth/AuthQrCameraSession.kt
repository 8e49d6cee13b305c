/*
 * Runs a back-camera QR scan with CameraX and ML Kit, binding preview and analysis only while the
 * client is enabled, the lifecycle is resumed and no result is latched. start obtains the camera
 * provider, installs an analyzer on a single-thread executor and hands control to
 * reconcileBinding, which binds or unbinds on mainExecutor whenever enablement, lifecycle or the
 * latch changes. Each frame captures the current callback revision, and every change that must
 * silence older work bumps it, so late frames can neither analyze nor publish. dispose unbinds,
 * shuts the executor down and closes the scanner once in-flight frames complete.
 */
package com.alnemex.android.ui.auth

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.alnemex.android.i18n.localizedUiError
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * hasResult is shared with the caller: the session sets it when it dispatches a hit and
 * resetResultLatch clears it, and reconcileBinding keeps the camera unbound while it is true.
 */
internal class AuthQrCameraSession(
    private val lifecycleOwner: LifecycleOwner,
    private val mainExecutor: Executor,
    initiallyEnabled: Boolean,
    private val ignoredRawValues: () -> Set<String>,
    private val hasResult: AtomicBoolean,
    private val onResult: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val disposed = AtomicBoolean(false)
    private val started = AtomicBoolean(false)
    /**
     * Makes barcodeScanner.close run once even when dispose and the last frame completion race.
     */
    private val resourcesClosed = AtomicBoolean(false)
    private val clientEnabled = AtomicBoolean(initiallyEnabled)
    /**
     * Seeded from the current state so a session created while resumed can bind without waiting
     * for ON_RESUME.
     */
    private val lifecycleResumed = AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    /**
     * Keeps addObserver and removeObserver to one call each.
     */
    private val lifecycleObserverRegistered = AtomicBoolean(false)

    // Bumped whenever callbacks started under an earlier state must no longer be honoured.
    private val callbackAuthorityRevision = AtomicLong(0)
    // Bumped on each latch reset, so a stale dispatch never releases a later cycle's latch.
    private val resultLatchGeneration = AtomicLong(0)
    /**
     * Analyzer callbacks run on this thread rather than on mainExecutor.
     */
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Limited to QR codes; closed only by closeResourcesAfterFramesDrain.
     */
    private val barcodeScanner: BarcodeScanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build(),
    )
    /**
     * Frames handed to analyzeQrFrame and not yet completed, each with a flag so its close happens
     * at most once; an empty map after disposal allows the scanner to be closed.
     */
    private val activeFrames = ConcurrentHashMap<ImageProxy, AtomicBoolean>()

    /**
     * Set on mainExecutor once the provider resolves and nulled by dispose; volatile because the
     * lifecycle observer and result dispatch read them too.
     */
    @Volatile
    private var boundProvider: ProcessCameraProvider? = null

    @Volatile
    private var boundPreview: Preview? = null

    @Volatile
    private var boundAnalysis: ImageAnalysis? = null

    /**
     * True only after a successful bindToLifecycle; pauseBinding clears it, so the next eligible
     * reconcileBinding binds again.
     */
    @Volatile
    private var bindingActive = false

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                lifecycleResumed.set(true)
                reconcileBinding()
            }
            Lifecycle.Event.ON_PAUSE,
            Lifecycle.Event.ON_STOP -> {
                // The revision is bumped before anything else so frames already running fail their
                // isActive and publish checks; the analyzer stays installed for a later resume.
                callbackAuthorityRevision.incrementAndGet()
                lifecycleResumed.set(false)
                pauseBinding(boundProvider, boundPreview, boundAnalysis)
            }
            // Disposal also unregisters this observer.
            Lifecycle.Event.ON_DESTROY -> dispose()
            else -> Unit
        }
    }

    /**
     * Runs once per session; a repeat call or a call after dispose does nothing. The provider
     * listener runs on mainExecutor, where binding happens.
     */
    fun start(context: Context, previewView: PreviewView?) {
        if (!started.compareAndSet(false, true) || disposed.get()) return
        registerLifecycleObserver()
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener(
            {
                // A failed provider future is reported through reportError instead of thrown.
                runCatching { providerFuture.get() }
                    .onSuccess { provider ->
                        if (disposed.get()) return@onSuccess
                        // Preview is optional: without a PreviewView only the analysis use case is
                        // bound.
                        val preview = previewView?.let { view ->
                            Preview.Builder().build().apply {
                                setSurfaceProvider(view.surfaceProvider)
                            }
                        }
                        // KEEP_ONLY_LATEST drops frames that arrive while one is still being
                        // analyzed, so the scanner sees the newest frame.
                        val analysis = ImageAnalysis.Builder()
                            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build()
                        // Each frame captures the revision on arrival; if any bump happens before
                        // it finishes, its checks fail and its result is discarded.
                        analysis.setAnalyzer(cameraExecutor) { imageProxy ->
                            val expectedRevision = callbackAuthorityRevision.get()
                            val frameClosed = AtomicBoolean(false)
                            activeFrames[imageProxy] = frameClosed
                            analyzeQrFrame(
                                imageProxy = imageProxy,
                                scanner = barcodeScanner,
                                isActive = { callbackCanAnalyze(expectedRevision) },
                                ignoredRawValues = ignoredRawValues,
                                onResult = { raw -> pauseBeforeDispatchingResult(raw, expectedRevision) },
                                onError = { message ->
                                    if (!disposed.get()) onError(message)
                                },
                                onFrameComplete = {
                                    activeFrames.remove(imageProxy)
                                    if (frameClosed.compareAndSet(false, true)) imageProxy.close()
                                    closeResourcesAfterFramesDrain()
                                },
                            )
                        }
                        // Stored before the disposed re-check, so a racing dispose either
                        // snapshots these fields or is caught by the check below.
                        boundProvider = provider
                        boundPreview = preview
                        boundAnalysis = analysis
                        if (disposed.get()) {
                            releaseBinding(provider, preview, analysis)
                        } else {
                            reconcileBinding()
                        }
                    }
                    .onFailure { throwable ->
                        reportError(throwable, "Kamera konnte nicht gestartet werden.")
                    }
            },
            mainExecutor,
        )
    }

    /**
     * A real change bumps the revision so frames started under the old setting cannot publish;
     * reconciling runs either way, e.g. setEnabled(false) while bound unbinds the camera.
     */
    fun setEnabled(enabled: Boolean) {
        if (disposed.get()) return
        val previous = clientEnabled.getAndSet(enabled)
        if (previous != enabled) {
            callbackAuthorityRevision.incrementAndGet()
        }
        mainExecutor.execute(::reconcileBinding)
    }

    /**
     * Bumping revision and latch generation before clearing hasResult means a dispatch still
     * queued from the previous hit fails its publish check and cannot clear the new cycle's latch;
     * the camera then rebinds if enabled and resumed.
     */
    fun resetResultLatch() {
        if (disposed.get()) return
        callbackAuthorityRevision.incrementAndGet()
        resultLatchGeneration.incrementAndGet()
        hasResult.set(false)
        mainExecutor.execute(::reconcileBinding)
    }

    /**
     * Idempotent. Fields are snapshotted and nulled at once so reconcileBinding cannot rebind,
     * while unbinding and observer removal happen on mainExecutor.
     */
    fun dispose() {
        if (!disposed.compareAndSet(false, true)) return
        callbackAuthorityRevision.incrementAndGet()
        val provider = boundProvider
        val preview = boundPreview
        val analysis = boundAnalysis
        boundProvider = null
        boundPreview = null
        boundAnalysis = null
        mainExecutor.execute {
            unregisterLifecycleObserver()
            releaseBinding(provider, preview, analysis)
        }
        // The scanner closes here only if no frame is active; otherwise the last onFrameComplete
        // closes it.
        cameraExecutor.shutdown()
        closeResourcesAfterFramesDrain()
    }

    /**
     * Clears the analyzer before unbinding so no further frames reach it; pauseBinding alone
     * leaves the analyzer installed.
     */
    private fun releaseBinding(
        provider: ProcessCameraProvider?,
        preview: Preview?,
        analysis: ImageAnalysis?,
    ) {
        analysis?.clearAnalyzer()
        pauseBinding(provider, preview, analysis)
    }

    private fun pauseBinding(
        provider: ProcessCameraProvider?,
        preview: Preview?,
        analysis: ImageAnalysis?,
    ) {
        // Only this session's own use cases are unbound, unbind failures are swallowed, and
        // bindingActive is cleared regardless.
        val activeUseCases = listOfNotNull(preview, analysis).toTypedArray()
        if (provider != null && activeUseCases.isNotEmpty()) {
            runCatching { provider.unbind(*activeUseCases) }
        }
        bindingActive = false
    }

    /**
     * Decides bound versus unbound: does nothing until provider and analysis exist, unbinds if the
     * client is disabled, the lifecycle is not resumed or a result is latched, and otherwise binds
     * once.
     */
    private fun reconcileBinding() {
        if (disposed.get()) return
        val provider = boundProvider ?: return
        val preview = boundPreview
        val analysis = boundAnalysis ?: return
        if (!clientEnabled.get() || !lifecycleResumed.get() || hasResult.get()) {
            pauseBinding(provider, preview, analysis)
            return
        }
        // Avoids a second bindToLifecycle when already bound, e.g. setEnabled(true) with no
        // change.
        if (bindingActive) return
        runCatching {
            if (preview != null) {
                provider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
            } else {
                provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
            }
        }.onSuccess {
            bindingActive = true
        }.onFailure { throwable ->
            pauseBinding(provider, preview, analysis)
            reportError(throwable, "Kamera konnte nicht gebunden werden.")
        }
    }

    /**
     * The compareAndSet latches hasResult so only one hit per cycle is dispatched; the latch
     * generation is read first to tell this cycle from later resets.
     */
    private fun pauseBeforeDispatchingResult(raw: String, expectedRevision: Long) {
        val latchGeneration = resultLatchGeneration.get()
        if (!callbackCanPublish(expectedRevision) || !hasResult.compareAndSet(false, true)) return
        mainExecutor.execute {
            // State may have changed before mainExecutor ran this; a callback that lost authority
            // undoes only its own latch, skipped if a reset intervened, and lets reconcileBinding
            // decide the binding.
            if (!callbackCanPublish(expectedRevision)) {
                if (resultLatchGeneration.get() == latchGeneration) hasResult.compareAndSet(true, false)
                reconcileBinding()
                return@execute
            }
            // Unbinds before handing the value over, so the camera stays stopped while hasResult
            // is set.
            pauseBinding(boundProvider, boundPreview, boundAnalysis)
            onResult(raw)
        }
    }

    /**
     * Reads the live flags each time, so a check late in a frame sees current state.
     */
    private fun callbackCanAnalyze(expectedRevision: Long): Boolean = AuthQrCameraCallbackAuthority.canAnalyze(
        clientEnabled.get(),
        lifecycleResumed.get(),
        hasResult.get(),
        disposed.get(),
        expectedRevision,
        callbackAuthorityRevision.get(),
    )

    private fun callbackCanPublish(expectedRevision: Long): Boolean = AuthQrCameraCallbackAuthority.canPublish(
        clientEnabled.get(),
        lifecycleResumed.get(),
        disposed.get(),
        expectedRevision,
        callbackAuthorityRevision.get(),
    )

    /**
     * Re-reads the resumed state at registration, since it may have changed after construction.
     */
    private fun registerLifecycleObserver() {
        if (lifecycleObserverRegistered.compareAndSet(false, true)) {
            lifecycleOwner.lifecycle.addObserver(lifecycleObserver)
            lifecycleResumed.set(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
        }
    }

    private fun unregisterLifecycleObserver() {
        if (lifecycleObserverRegistered.compareAndSet(true, false)) {
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        }
    }

    /**
     * Errors after disposal are dropped; otherwise the throwable is localized with the given
     * fallback text.
     */
    private fun reportError(error: Throwable, fallback: String) {
        if (!disposed.get()) onError(localizedUiError(error, fallback))
    }

    /**
     * Closes the scanner exactly once, only after disposal with no frame in flight; called from
     * dispose and from each frame completion.
     */
    private fun closeResourcesAfterFramesDrain() {
        if (disposed.get() && activeFrames.isEmpty() && resourcesClosed.compareAndSet(false, true)) {
            barcodeScanner.close()
        }
    }
}
