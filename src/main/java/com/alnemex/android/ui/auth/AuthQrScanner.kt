/*
 * Two composables hook an AuthQrCameraSession to Compose and deliver QR text to callers, one with
 * a preview view and one with no view. Each remembers the session per context and lifecycle owner
 * and hands it an AtomicBoolean result flag. Callbacks and the ignore set go through
 * rememberUpdatedState, so a session built once still calls the newest lambdas. analyzeQrFrame
 * decodes one camera frame with ML Kit and reports the first usable raw value or a localized
 * error. Every path through analyzeQrFrame ends in onFrameComplete.
 */
package com.alnemex.android.ui.auth

import androidx.camera.core.ImageProxy
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.alnemex.android.i18n.localizedUiError
import com.alnemex.android.settings.AlneMexActionHaptics
import com.alnemex.android.settings.AlneMexHapticFeedbackChannel
import java.util.concurrent.atomic.AtomicBoolean

@Composable
fun AuthQrScanner(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    resetKey: Any = Unit,
    ignoredRawValues: Set<String> = emptySet(),
    onResult: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read through a lambda at scan time, so a new ignore set takes effect without rebuilding the
    // session.
    val latestIgnoredPayloads = rememberUpdatedState(ignoredRawValues)
    val latestOnResult = rememberUpdatedState(onResult)
    val latestOnError = rememberUpdatedState(onError)
    // Keyed only on the lifecycle owner, so a session rebuilt for a new context reuses the same
    // flag.
    val resultMutex = remember(lifecycleOwner) { AtomicBoolean(false) }

    val cameraSession = remember(context, lifecycleOwner) {
        // initiallyEnabled only sets the starting state. Later changes to enabled reach the
        // session through the effect below.
        AuthQrCameraSession(
            lifecycleOwner = lifecycleOwner,
            mainExecutor = ContextCompat.getMainExecutor(context),
            initiallyEnabled = enabled,
            ignoredRawValues = { latestIgnoredPayloads.value },
            hasResult = resultMutex,
            onResult = { value ->
                AlneMexActionHaptics.perform(
                    context = context.applicationContext,
                    channel = AlneMexHapticFeedbackChannel.General
                )
                latestOnResult.value(value)
            },
            onError = { error -> latestOnError.value(error) }
        )
    }

    // Runs on first composition as well as on each change of enabled.
    LaunchedEffect(cameraSession, enabled) {
        cameraSession.setEnabled(enabled)
    }

    // Changing resetKey is the only way this composable clears the result flag. This lets a caller
    // accept a second scan after the first.
    LaunchedEffect(cameraSession, resetKey) {
        cameraSession.resetResultLatch()
    }

    // Disposes the session when the composable leaves, or when a new context or lifecycle owner
    // replaces the session.
    DisposableEffect(cameraSession) {
        onDispose {
            cameraSession.dispose()
        }
    }

    AndroidView(
        modifier = modifier
            .fillMaxWidth()
            .height(280.dp),
        factory = { viewContext ->
            PreviewView(viewContext).apply {
                // COMPATIBLE uses a TextureView-backed surface, which follows Compose layout and
                // clipping.
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                // FILL_CENTER fills the 280 dp box and crops the overflow, keeping the aspect
                // ratio.
                scaleType = PreviewView.ScaleType.FILL_CENTER
                // The factory runs only when the view is created, so start is not repeated on
                // recomposition.
                cameraSession.start(viewContext.applicationContext, this)
            }
        }
    )
}

@Composable
fun AuthQrBackgroundScanner(
    onResult: (String) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val latestOnResult = rememberUpdatedState(onResult)
    val latestOnError = rememberUpdatedState(onError)
    val resultMutex = remember(lifecycleOwner) { AtomicBoolean(false) }
    val cameraSession = remember(context, lifecycleOwner) {
        AuthQrCameraSession(
            lifecycleOwner = lifecycleOwner,
            mainExecutor = ContextCompat.getMainExecutor(context),
            hasResult = resultMutex,
            initiallyEnabled = true,
            ignoredRawValues = { emptySet() },
            onResult = { value ->
                AlneMexActionHaptics.perform(
                    context = context.applicationContext,
                    channel = AlneMexHapticFeedbackChannel.General
                )
                latestOnResult.value(value)
            },
            onError = { error -> latestOnError.value(error) }
        )
    }

    // With no preview, the session starts here. It restarts with a new session if the context
    // changes. There is no resetKey, so the result flag is never cleared here.
    DisposableEffect(cameraSession, context) {
        cameraSession.start(context.applicationContext, previewView = null)
        onDispose {
            cameraSession.dispose()
        }
    }
}

internal fun analyzeQrFrame(
    imageProxy: ImageProxy,
    scanner: BarcodeScanner,
    isActive: () -> Boolean,
    ignoredRawValues: () -> Set<String> = { emptySet() },
    onResult: (String) -> Unit,
    onError: (String) -> Unit,
    onFrameComplete: () -> Unit
) {
    val mediaImage = imageProxy.image
    // A frame with no image, or one that arrives while inactive, is released at once without
    // decoding.
    if (mediaImage == null || !isActive()) {
        onFrameComplete()
        return
    }
    val image = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    // runCatching covers only a synchronous throw from process. Asynchronous failures come through
    // the task's failure listener.
    runCatching {
        scanner.process(image)
    }
        .onSuccess { task ->
            task
            .addOnSuccessListener { barcodes ->
                if (!isActive()) return@addOnSuccessListener
                // Read once per batch, so the whole batch is filtered against the current ignore
                // set.
                val ignored = ignoredRawValues()
                barcodes
                    .firstOrNull { barcode ->
                        val value = barcode.rawValue
                        // For raw values "", "abc" and "xyz" with "abc" ignored, "xyz" is
                        // reported. If nothing qualifies, onResult is not called.
                        !value.isNullOrBlank() && value !in ignored
                    }
                    ?.rawValue
                    ?.let(onResult)
            }
            .addOnFailureListener { error ->
                if (!isActive()) return@addOnFailureListener
                onError(localizedUiError(error, "QR-Code konnte nicht gelesen werden."))
            }
            .addOnCompleteListener {
                // The complete listener fires after success or failure, so the frame is finished
                // even when nothing is reported.
                onFrameComplete()
            }
        }
        .onFailure { error ->
            if (isActive()) {
                onError(localizedUiError(error, "QR-Code konnte nicht gelesen werden."))
            }
            // Called whether or not the error was reported, so a frame is finished even while
            // inactive.
            onFrameComplete()
        }
}
