/*
 * Wraps one mutable Float, starting at zero, that callers share and update.
 */
package com.alnemex.android.ui.wallet

internal class AlneMexBubbleWindowLeftRef(var value: Float = 0f)
