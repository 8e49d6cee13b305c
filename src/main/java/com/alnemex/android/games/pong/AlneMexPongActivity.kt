/*
 * Runs a Pong game screen built with Jetpack Compose, hosted by a single activity. A frame loop
 * started from LaunchedEffect feeds elapsed seconds into the engine and stores each returned
 * game-state snapshot in Compose state. Compose redraws the Canvas arena and the HUD and shows
 * overlays from that state. Lifecycle events, the Start, Resume and Restart buttons all go through
 * the engine and bump a frame-clock epoch, so the next frame sets a new time baseline and does not
 * advance the game. Separate effects record each finished run's score once, keep audio in step
 * with the game phase, and close the audio controller and the score store when the screen leaves.
 */
package com.alnemex.android.games.pong

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.mandatorySystemGestures
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.alnemex.android.AlneMexGestureBackHandler
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.ui.theme.AlneMexTheme
import com.alnemex.android.alnemexThreeButtonEdgeBackFallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Compose screen for Neon Pong: HUD, Canvas arena, touch input and the Android lifecycle
 * handling around the engine.
 */
@Composable
fun AlneMexPongGameScreen(
    playerName: String,
    onExit: () -> Unit,
) {
    AlneMexGestureBackHandler(onBack = onExit)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val view = LocalView.current
    // The engine is created once per composition of this screen and holds the mutable game state;
    // every other part of the screen works with the snapshots it returns.
    val engine = remember { AlneMexPongEngine() }
    // The store gets the application context, so it does not hold the activity; it is recreated
    // only if the composition's context changes.
    val highScoreStore = remember(context) { AlneMexPongHighScoreStore(context.applicationContext) }
    val fallbackPlayerName = alnemexText("Spieler 1")
    // The displayed name falls back to the localized default according to
    // AlneMexPongHighScorePolicy, and is recomputed only when either input changes.
    val effectivePlayerName = remember(playerName, fallbackPlayerName) {
        AlneMexPongHighScorePolicy.effectivePlayerName(playerName, fallbackPlayerName)
    }

    // This is the snapshot Compose renders from; the frame loop, lifecycle events and button
    // handlers are the code paths that replace it with an engine result.
    var state by remember { mutableStateOf(engine.snapshot()) }
    var highScores by remember { mutableStateOf<List<AlneMexPongHighScore>>(emptyList()) }
    // Holds recent ball positions in logical coordinates for the fading trail; it is capped at 12
    // entries in the frame loop and cleared when a new run starts.
    var trail by remember { mutableStateOf<List<Offset>>(emptyList()) }
    // Starts from the lifecycle state at first composition, so a screen composed while not yet
    // resumed begins with the frame loop holding the game still.
    var lifecycleActive by remember {
        mutableStateOf(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Any change to this counter tells the frame loop to discard its previous timestamp, so the
    // first frame after a change only sets a baseline.
    var frameClockEpoch by remember { mutableIntStateOf(0) }
    // rememberSaveable keeps the mute choice across activity recreation; the other values here are
    // plain remember and start fresh.
    var muted by rememberSaveable { mutableStateOf(false) }
    // Starts at -1 so the first finished run, whose id must be above 0, always counts as new.
    // After that it blocks a second recording of the same run id.
    var lastRecordedRunId by remember { mutableLongStateOf(-1L) }
    val audio = remember(context) { AlneMexPongAudioController(context.applicationContext) }

    // Keep the screen awake while the game is shown and restore the previous flag afterwards.
    DisposableEffect(view) {
        val previousKeepScreenOn = view.keepScreenOn
        view.keepScreenOn = true
        // The block must return a disposal result; the saved flag is handed to KeepScreenOnEffect
        // for use when the effect leaves.
        KeepScreenOnEffect(view, previousKeepScreenOn)
    }

    // Leaving the foreground pauses the engine; returning shows the pause overlay. Every change
    // bumps the frame clock epoch so the next frame starts a fresh time baseline.
    DisposableEffect(lifecycleOwner, engine) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    lifecycleActive = true
                    state = engine.setForegroundActive(true)
                    frameClockEpoch += 1
                }
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP,
                -> {
                    lifecycleActive = false
                    state = engine.setForegroundActive(false)
                    frameClockEpoch += 1
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is registered before the disposal result is built, and the same instance is
        // passed on so that result refers to this registration.
        LifecycleObserverEffect(lifecycleOwner, observer)
    }

    // Audio and the high-score store are closed when the screen leaves, so nothing outlives it.
    DisposableEffect(audio, highScoreStore) {
        CloseResourcesEffect(audio, highScoreStore)
    }

    LaunchedEffect(highScoreStore) {
        // Reads stored scores off the main thread; the list is assigned back in this effect's
        // coroutine, so the state write happens after withContext returns.
        highScores = withContext(Dispatchers.IO) { loadStoredHighScores(highScoreStore) }
    }

    LaunchedEffect(state.phase, state.runId) {
        // All three checks must pass: the phase must be game over, the run must be a real one with
        // an id above 0, and it must not be the run recorded last. For example, run 3 ends, gets
        // recorded, and lastRecordedRunId becomes 3, so the same phase and run id cannot store it
        // twice.
        if (state.phase == AlneMexPongPhase.GameOver && state.runId > 0 && state.runId != lastRecordedRunId) {
            lastRecordedRunId = state.runId
            // Captures the game-over snapshot before switching threads, so the IO block records
            // this run even if state changes meanwhile.
            val finishedRun = state
            highScores = withContext(Dispatchers.IO) {
                recordTerminalScore(highScoreStore, playerName, fallbackPlayerName, finishedRun)
            }
        }
    }

    LaunchedEffect(
        state.phase,
        state.runId,
        state.effectiveBallSpeed,
        lifecycleActive,
        muted,
    ) {
        // Relaunched whenever phase, run, ball speed, foreground status or mute changes. Sound is
        // allowed only while the game runs and the screen is in the foreground, and a separate
        // flag marks the game-over stop.
        audio.synchronize(
            shouldPlay = lifecycleActive && state.phase == AlneMexPongPhase.Running,
            runId = state.runId,
            effectiveBallSpeed = state.effectiveBallSpeed,
            isMuted = muted,
            stopAtGameOver = state.phase == AlneMexPongPhase.GameOver,
        )
    }

    LaunchedEffect(engine) {
        // Zero means no frame has been seen yet, so the first frame only stores its timestamp.
        var previousFrameTime = 0L
        var previousEpoch = frameClockEpoch
        // The loop ends when the effect's coroutine is cancelled as the screen leaves composition,
        // since it is keyed only on the remembered engine.
        while (isActive) {
            // A changed epoch resets the time baseline, so time spent away never counts as one frame.
            withFrameNanos { frameTimeNanos ->
                if (previousEpoch != frameClockEpoch) {
                    previousEpoch = frameClockEpoch
                    previousFrameTime = frameTimeNanos
                    return@withFrameNanos
                }
                // Time is fed to the engine only when a baseline exists and the screen is in the
                // foreground. The timestamp below still advances on inactive frames, so a return
                // to the foreground does not add the time spent away.
                if (previousFrameTime > 0L && lifecycleActive) {
                    val elapsed = frameTimeNanos - previousFrameTime
                    // Nanoseconds are converted to seconds. For example, frames at 1_000_000_000
                    // and 1_016_666_667 ns give 16_666_667 ns, which becomes about 0.0167 s.
                    val nextState = engine.update(elapsed / 1_000_000_000.0)
                    state = nextState
                    if (nextState.phase == AlneMexPongPhase.Running) {
                        // The trail grows only while running, so it freezes in place on pause or
                        // game over; takeLast(12) drops the oldest point once 12 are stored.
                        trail = (trail + Offset(nextState.ballX.toFloat(), nextState.ballY.toFloat()))
                            .takeLast(12)
                    }
                }
                previousFrameTime = frameTimeNanos
            }
        }
    }

    // Clears the old trail so no positions from the previous run are drawn, then bumps the epoch
    // so the wait before pressing Start is not fed to the engine as one long frame.
    fun startRun() {
        trail = emptyList()
        state = engine.startNewRun()
        frameClockEpoch += 1
    }

    // Bumps the epoch like startRun, so the first frame after resuming only sets a new baseline.
    fun resumeAfterInterruption() {
        state = engine.resume()
        frameClockEpoch += 1
    }

    val phase = state.phase
    Column(
        modifier = Modifier
            .fillMaxSize()
            // Keep gameplay clear of display cutouts and mandatory system gesture areas.
            .alnemexThreeButtonEdgeBackFallback()
            .background(Color.Black)
            .windowInsetsPadding(
                WindowInsets.displayCutout.union(WindowInsets.mandatorySystemGestures),
            )
            .padding(8.dp),
    ) {
        AlneMexPongHud(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
            playerName = effectivePlayerName,
            state = state,
            muted = muted,
            onToggleMute = { muted = !muted },
            onExit = onExit,
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(engine, phase) {
                        awaitPointerEventScope {
                            AlneMexPongPointerInput(engine, state)
                        }
                    },
            ) {
                drawAlneMexPongArena(state, trail)
            }

            when (phase) {
                AlneMexPongPhase.Ready -> AlneMexPongReadyOverlay(
                    modifier = Modifier.align(Alignment.Center),
                    onStart = ::startRun,
                )
                // The pause overlay stays hidden while the screen is in the background and appears
                // once the activity resumes with the engine still paused.
                AlneMexPongPhase.Paused -> if (lifecycleActive) {
                    AlneMexPongPausedOverlay(
                        modifier = Modifier.align(Alignment.Center),
                        onResume = ::resumeAfterInterruption,
                        onExit = onExit,
                    )
                }
                AlneMexPongPhase.GameOver -> AlneMexPongGameOverOverlay(
                    modifier = Modifier.align(Alignment.Center),
                    state = state,
                    highScores = highScores,
                    onRestart = ::startRun,
                    onExit = onExit,
                )
                AlneMexPongPhase.Running -> Unit
            }
        }
    }
}

@Composable
private fun AlneMexPongHud(
    modifier: Modifier,
    playerName: String,
    state: AlneMexPongGameState,
    muted: Boolean,
    onToggleMute: () -> Unit,
    onExit: () -> Unit,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Exit sits at the start of the HUD, with the player name taking the remaining width; a
        // long name is cut off with an ellipsis instead of pushing the values out.
        TextButton(onClick = onExit, content = PongExitButtonLabel.content)
        Text(
            text = playerName,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        AlneMexPongHudValue(
            label = alnemexText("Level"),
            value = state.level.toString(),
            color = PongRightBlue,
        )
        AlneMexPongHudValue(
            label = alnemexText("Zeit"),
            value = pongCountdown(state.displayedSeconds),
            color = Color.White,
        )
        AlneMexPongHudValue(
            label = alnemexText("Punkte"),
            value = state.score.toString(),
            color = PongLeftGreen,
        )
        AlneMexPongHudValue(
            label = alnemexText("Chancen"),
            value = state.remainingAttempts.toString(),
            color = when {
                // Two or fewer remaining attempts switch the counter to the ball colour as a
                // warning.
                state.remainingAttempts <= 2 -> PongBallPink
                else -> Color.White
            },
        )
        TextButton(onClick = onToggleMute) {
            Text(alnemexText(if (muted) "Ton an" else "Stumm"))
        }
    }
}

@Composable
private fun AlneMexPongHudValue(label: String, value: String, color: Color) {
    // Stacks a small grey label above a bold monospaced value; the fixed-width digits keep a
    // changing number from shifting the HUD layout.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = label,
            color = Color(0xFF9CB0C9),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = value,
            color = color,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

@Composable
private fun AlneMexPongReadyOverlay(
    modifier: Modifier,
    onStart: () -> Unit,
) {
    AlneMexPongOverlaySurface(modifier = modifier) {
        Text(
            text = alnemexText("Neon Pong"),
            color = PongRightBlue,
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.displaySmall,
        )
        Text(
            text = alnemexText("Linker Daumen steuert links, rechter Daumen steuert rechts."),
            color = Color.White,
            textAlign = TextAlign.Center,
        )
        Text(
            text = alnemexText("Ueberlebe 60 Sekunden. Jedes Level wird 25 Prozent schneller."),
            color = Color(0xFFB9C7D8),
            textAlign = TextAlign.Center,
        )
        Button(onClick = onStart, content = PongStartButtonLabel.content)
    }
}

@Composable
private fun AlneMexPongPausedOverlay(
    modifier: Modifier,
    onResume: () -> Unit,
    onExit: () -> Unit,
) {
    AlneMexPongOverlaySurface(modifier = modifier) {
        Text(
            text = alnemexText("Pausiert"),
            color = Color(0xFFFFE873),
            fontWeight = FontWeight.Black,
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(
            text = alnemexText("Die Spielzeit steht, bis du fortsetzt."),
            color = Color.White,
            textAlign = TextAlign.Center,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(onClick = onExit, content = PongPauseExitButtonLabel.content)
            Button(onClick = onResume, content = PongResumeButtonLabel.content)
        }
    }
}

/**
 * Shows the result and actions on the left and the stored top list on the right, side by side in
 * one row.
 */
@Composable
private fun AlneMexPongGameOverOverlay(
    modifier: Modifier,
    state: AlneMexPongGameState,
    highScores: List<AlneMexPongHighScore>,
    onRestart: () -> Unit,
    onExit: () -> Unit,
) {
    AlneMexPongOverlaySurface(modifier = modifier) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(26.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.widthIn(max = 300.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    text = alnemexText("Game Over"),
                    color = Color(0xFFFF2ED1),
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.headlineLarge,
                )
                Text(
                    text = alnemexText("%d Punkte · Level %d", state.score, state.level),
                    color = Color.White,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.titleLarge,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(onClick = onExit, content = PongBackToGamesButtonLabel.content)
                    Button(onClick = onRestart, content = PongRestartButtonLabel.content)
                }
            }
        Column(
            modifier = Modifier.width(330.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = alnemexText("Top 5 Highscores"),
                color = Color(0xFF27E6FF),
                fontWeight = FontWeight.Black,
            )
            if (highScores.isEmpty()) {
                Text(alnemexText("Noch keine Highscores."), color = Color(0xFFB9C7D8))
            } else {
                // Ranks are numbered from 1 in list order. Any entry whose score and level both
                // match the finished run is highlighted, so equal earlier entries are highlighted
                // as well.
                highScores.forEachIndexed { index, entry ->
                    Text(
                        text = alnemexText(
                            "%d. %s · %d Punkte · Level %d",
                            index + 1,
                            entry.playerName,
                            entry.score,
                            entry.level,
                        ),
                        color = if (entry.score == state.score && entry.level == state.level) {
                            Color(0xFFFFE873)
                        } else {
                            Color.White
                        },
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        }
    }
}

@Composable
private fun AlneMexPongOverlaySurface(
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every overlay is clamped between 360 and 720 dp wide, with a mostly opaque dark fill and a
    // thin cyan border.
    Surface(
        modifier = modifier.widthIn(min = 360.dp, max = 720.dp),
        shape = RoundedCornerShape(22.dp),
        color = Color(0xEA070B15),
        border = BorderStroke(1.dp, Color(0x9927E6FF)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

private fun DrawScope.drawAlneMexPongArena(
    state: AlneMexPongGameState,
    trail: List<Offset>,
) {
    // Maps the logical playfield into the canvas and returns left, top, width, height and scale;
    // all later drawing goes through this viewport.
    val viewport = AlneMexPongLayoutPolicy.aspectFit(size.width, size.height)
    // The full canvas is painted black first, so any area outside the fitted viewport stays plain
    // black.
    drawRect(Color.Black)

    // Clipping keeps glows, the trail and the rotated blocker from drawing outside the fitted
    // playfield.
    clipRect(
        left = viewport.left,
        top = viewport.top,
        right = viewport.left + viewport.width,
        bottom = viewport.top + viewport.height,
    ) {
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(
                    PongRightBlue.copy(alpha = 0.17f),
                    Color(0xFF060815),
                    Color.Black,
                ),
                center = Offset(
                    x = viewport.left + viewport.width / 2f,
                    y = viewport.top + viewport.height * 0.48f,
                ),
                radius = viewport.width * 0.65f,
            ),
            topLeft = Offset(viewport.left, viewport.top),
            size = Size(viewport.width, viewport.height),
        )

        val horizon = viewport.top + viewport.height * 0.52f
        // Draws 17 rays from the horizon centre to points evenly spaced along the bottom edge,
        // giving a perspective floor.
        for (index in 0..16) {
            val x = viewport.left + viewport.width * index / 16f
            drawLine(
                color = PongBallPink.copy(alpha = 0.18f),
                start = Offset(viewport.left + viewport.width / 2f, horizon),
                end = Offset(x, viewport.top + viewport.height),
                strokeWidth = 1f,
            )
        }
        for (index in 0..10) {
            val fraction = index / 10f
            val y = horizon + viewport.height * 0.48f * fraction * fraction
            drawLine(
                color = PongBallPink.copy(alpha = 0.16f),
                start = Offset(viewport.left, y),
                end = Offset(viewport.left + viewport.width, y),
                strokeWidth = 1f,
            )
        }
        // 45 evenly spaced, nearly transparent scanlines cover the whole viewport.
        for (index in 0..44) {
            val y = viewport.top + viewport.height * index / 44f
            drawLine(
                color = Color.White.copy(alpha = 0.018f),
                start = Offset(viewport.left, y),
                end = Offset(viewport.left + viewport.width, y),
                strokeWidth = 1f,
            )
        }

        // Top and bottom boundary lines.
        drawLine(PongRightBlue.copy(alpha = 0.62f), logicalOffset(0.0, 16.0, viewport), logicalOffset(1600.0, 16.0, viewport), 2.2f)
        drawLine(PongRightBlue.copy(alpha = 0.62f), logicalOffset(0.0, 884.0, viewport), logicalOffset(1600.0, 884.0, viewport), 2.2f)

        // Dashed centre net.
        var y = 52.0
        // Dashes are 30 units long, starting every 58 units from y = 52. That gives 14 dashes, the
        // last running from 806 to 836, because the next start at 864 fails the test.
        while (y < 860.0) {
            drawLine(
                color = Color.White.copy(alpha = 0.26f),
                start = logicalOffset(800.0, y, viewport),
                end = logicalOffset(800.0, y + 30.0, viewport),
                strokeWidth = 3f,
            )
            y += 58.0
        }

        // Fading trail of recent ball positions.
        trail.forEachIndexed { index, point ->
            val alpha = (index + 1f) / trail.size.coerceAtLeast(1) * 0.18f
            drawCircle(
                color = PongBallPink.copy(alpha = alpha),
                radius = viewport.scale * 16f * (0.45f + index / 22f),
                center = logicalOffset(point.x.toDouble(), point.y.toDouble(), viewport),
            )
        }

        // The blocker is drawn before the paddles and the ball, so those stay on top of it.
        state.blocker?.let { drawNeonBlocker(it, viewport) }

        // Paddles are centred at logical x 64 and 1536, the same space as the boundary lines
        // spanning x 0 to 1600.
        drawNeonPaddle(64.0, state.leftPaddleY, PongLeftGreen, viewport)
        drawNeonPaddle(1536.0, state.rightPaddleY, PongRightBlue, viewport)

        val ballCenter = logicalOffset(state.ballX, state.ballY, viewport)
        // The ball radius is 16 logical units scaled to pixels, matching the 16-unit base radius
        // the trail uses.
        val ballRadius = viewport.scale * 16f
        // Two wider translucent circles behind the solid ball form its glow, and a white outline
        // of fixed pixel width finishes it.
        drawCircle(PongBallPink.copy(alpha = 0.13f), ballRadius * 2.8f, ballCenter)
        drawCircle(PongBallPink.copy(alpha = 0.28f), ballRadius * 1.75f, ballCenter)
        drawCircle(PongBallPink, ballRadius, ballCenter)
        drawCircle(Color.White, ballRadius, ballCenter, style = Stroke(width = 2.3f))
    }
}

private fun DrawScope.drawNeonBlocker(
    blocker: AlneMexPongBlocker,
    viewport: AlneMexPongViewport,
) {
    val width = 250.0
    val height = 26.0
    val center = logicalOffset(blocker.centerX, blocker.centerY, viewport)
    val pixelWidth = viewport.scale * width.toFloat()
    val pixelHeight = viewport.scale * height.toFloat()
    // The engine gives the angle in radians, while DrawScope.rotate expects degrees around the
    // pivot.
    val angleDegrees = Math.toDegrees(blocker.angleRadians).toFloat()
    // Top-left is computed in unrotated pixel space around the centre, so the rotate block turns
    // the bar about its own middle.
    val topLeft = center - Offset(pixelWidth / 2f, pixelHeight / 2f)

    rotate(degrees = angleDegrees, pivot = center) {
        // The glow rectangle extends 8 pixels beyond the bar on every side; this margin is in
        // pixels and does not scale with the viewport.
        drawRoundRect(
            color = PongBlockerAmber.copy(alpha = 0.18f),
            topLeft = topLeft - Offset(8f, 8f),
            size = Size(pixelWidth + 16f, pixelHeight + 16f),
            cornerRadius = CornerRadius(12f, 12f),
        )
        drawRoundRect(
            brush = Brush.horizontalGradient(
                listOf(PongBlockerAmber, Color.White, PongBlockerAmber),
            ),
            topLeft = topLeft,
            size = Size(pixelWidth, pixelHeight),
            cornerRadius = CornerRadius(8f, 8f),
        )
    }
}

/**
 * Takes the paddle centre in logical units and builds a 24 × 220 rounded bar plus a glow from it.
 */
private fun DrawScope.drawNeonPaddle(
    centerX: Double,
    centerY: Double,
    color: Color,
    viewport: AlneMexPongViewport,
) {
    val width = 24.0
    val height = 220.0
    // Converts the top-left corner, half the size up and left of the centre, into pixels; the size
    // is scaled separately below.
    val rectLogical = logicalOffset(centerX - width / 2.0, centerY - height / 2.0, viewport)
    val rectSize = Size(viewport.scale * width.toFloat(), viewport.scale * height.toFloat())
    // The glow extends 7 fixed pixels on each side around the scaled paddle.
    drawRoundRect(
        color = color.copy(alpha = 0.16f),
        topLeft = rectLogical - Offset(7f, 7f),
        size = Size(rectSize.width + 14f, rectSize.height + 14f),
        cornerRadius = CornerRadius(12f, 12f),
    )
    drawRoundRect(
        brush = Brush.verticalGradient(listOf(Color.White, color, color.copy(alpha = 0.72f))),
        topLeft = rectLogical,
        size = rectSize,
        cornerRadius = CornerRadius(7f, 7f),
    )
}

/**
 * Maps logical units to canvas pixels by scaling and adding the viewport origin. For example, with
 * left 40 and scale 0.5, logical x 800 becomes 40 + 400 = 440.
 */
private fun logicalOffset(
    x: Double,
    y: Double,
    viewport: AlneMexPongViewport,
): Offset = Offset(
    x = viewport.left + x.toFloat() * viewport.scale,
    y = viewport.top + y.toFloat() * viewport.scale,
)

/**
 * Splits whole seconds into minutes and seconds, so 75 becomes "01:15". Locale.US keeps ASCII
 * digits whatever the device locale.
 */
private fun pongCountdown(seconds: Int): String = String.format(
    Locale.US,
    "%02d:%02d",
    seconds / 60,
    seconds % 60,
)

/**
 * ARGB values stored as Long constants; the private Color values below are built from them.
 */
const val PONG_BALL_PINK_ARGB = 0xFFFF2BD6L
const val PONG_BLOCKER_AMBER_ARGB = 0xFFFFB347L
const val PONG_LEFT_GREEN_ARGB = 0xFF39FF88L
const val PONG_RIGHT_BLUE_ARGB = 0xFF38A3FFL

private val PongLeftGreen = Color(PONG_LEFT_GREEN_ARGB)
private val PongRightBlue = Color(PONG_RIGHT_BLUE_ARGB)
private val PongBallPink = Color(PONG_BALL_PINK_ARGB)
private val PongBlockerAmber = Color(PONG_BLOCKER_AMBER_ARGB)

/**
 * Hosts the Neon Pong screen (theme Theme.AlneMex.Pong in the manifest). The player name comes
 * from the optional profile name in the high-score store; a blank one shows the default name.
 */
class AlneMexPongActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The store is opened only to read the name and is closed at once by use; the screen opens
        // its own store with the application context.
        val playerName = AlneMexPongHighScoreStore(this).use { it.loadPlayerName() }
        setContent {
            AlneMexTheme {
                // Passing ::finish means every exit action on the screen, including the back
                // gesture handler, ends this activity.
                AlneMexPongGameScreen(playerName = playerName, onExit = ::finish)
            }
        }
    }
}
