/*
 * Holds the coroutine job of a running edge-back animation.
 */
package com.alnemex.android.ui.wallet

import kotlinx.coroutines.Job

internal class AlneMexEdgeBackAnimationRuntime {
    var job: Job? = null
}
