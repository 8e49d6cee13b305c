package com.alnemex.android.games.pong

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId

suspend fun AwaitPointerEventScope.handlePointers(
    engine: AlneMexPongEngine,
    gameState: MutableState<AlneMexPongGameState>,
) {
    // Each pointer keeps the lane it started in until it is released.
    val pointerLanes = mutableMapOf<PointerId, AlneMexPongTouchLane>()
    while (true) {
        val event = awaitPointerEvent()
        // Outside Running, lanes are dropped, so a pointer held across a pause gets no lane and is
        // ignored until released.
        if (gameState.value.phase != AlneMexPongPhase.Running) {
            pointerLanes.clear()
            continue
        }
        val viewport = AlneMexPongLayoutPolicy.aspectFit(size.width.toFloat(), size.height.toFloat())
        var handledPointer = false
        event.changes.forEach { change ->
            if (change.pressed && !change.previousPressed) {
                pointerLanes[change.id] = AlneMexPongLayoutPolicy.laneForPointerStart(
                    change.position.x,
                    size.width.toFloat(),
                )
            }

            if (change.pressed) {
                val logicalY = AlneMexPongLayoutPolicy.logicalPaddleY(change.position.y, viewport)
                // A pointer pressed before play resumed has no lane, so it moves nothing.
                when (pointerLanes[change.id]) {
                    AlneMexPongTouchLane.Left -> engine.moveLeftPaddle(logicalY)
                    AlneMexPongTouchLane.Right -> engine.moveRightPaddle(logicalY)
                    null -> Unit
                }
                handledPointer = true
                change.consume()
            } else {
                pointerLanes.remove(change.id)
            }
        }
        // Publish one snapshot per event, and only when some pointer was down.
        if (handledPointer) {
            gameState.value = engine.snapshot()
        }
    }
}

/**
 * Runs the pointer loop for the arena. The caller restarts it on each phase change, so the phase
 * read from [state] is current; engine moves reach the screen with the next frame.
 */
internal suspend fun AwaitPointerEventScope.AlneMexPongPointerInput(
    engine: AlneMexPongEngine,
    state: AlneMexPongGameState,
) = handlePointers(engine, mutableStateOf(state))
