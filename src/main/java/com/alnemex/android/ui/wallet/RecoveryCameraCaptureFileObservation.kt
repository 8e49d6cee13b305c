/*
 * Records a file's size in bytes and its modification time in milliseconds.
 */
package com.alnemex.android.ui.wallet

internal data class RecoveryCameraCaptureFileObservation(
    val sizeBytes: Long,
    val modifiedAtMillis: Long
)
