/*
 * Names the screen half, left or right, that a touch belongs to.
 */
package com.alnemex.android.games.pong

internal enum class AlneMexPongTouchLane { Left, Right }
