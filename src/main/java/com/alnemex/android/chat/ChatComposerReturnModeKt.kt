/*
 * Declares a 2,000 ms constant named for the composer's return-mode hold.
 */
@file:JvmName("ChatComposerReturnModeKt")

package com.alnemex.android.chat

const val ChatComposerReturnModeHoldMillis = 2_000L
