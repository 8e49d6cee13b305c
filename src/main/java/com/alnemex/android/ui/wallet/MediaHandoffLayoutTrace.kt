package com.alnemex.android.ui.wallet

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

/**
 * Records, under key, where a media row or upload bubble was last laid out: its phase or stage,
 * extra detail or layout signature, and its size. Only a changed trace is written back.
 */
internal fun Modifier.traceMediaHandoffLayout(
    key: String,
    traceByKey: SnapshotStateMap<String, String>,
    phase: String = "",
    stage: String = "",
    extra: String = "",
    layoutSignature: String = "",
): Modifier = onGloballyPositioned { coordinates ->
    val trace = listOf(phase, stage, extra, layoutSignature, "${coordinates.size.width}x${coordinates.size.height}")
        .filter(String::isNotEmpty)
        .joinToString(";")
    if (traceByKey[key] != trace) traceByKey[key] = trace
}
