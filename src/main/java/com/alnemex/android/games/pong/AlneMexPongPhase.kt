/*
 * Lists the four lifecycle states a Pong game can be in.
 */
package com.alnemex.android.games.pong

enum class AlneMexPongPhase { Ready, Running, Paused, GameOver }
