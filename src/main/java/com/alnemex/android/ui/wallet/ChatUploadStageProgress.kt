/*
 * Holds the two rings computed by chatUploadStageProgress and chooses which of them a single
 * indicator shows.
 */
package com.alnemex.android.ui.wallet

data class ChatUploadStageProgress(
  val compressionIndicatorMode: ChatUploadProgressIndicatorMode,
  val compressionFraction: Float,
  val transferIndicatorMode: ChatUploadProgressIndicatorMode,
  val transferFraction: Float,
) {
  val hasCompressionRing: Boolean
    get() = compressionIndicatorMode != ChatUploadProgressIndicatorMode.Hidden

  /**
   * Any indeterminate ring wins; otherwise a visible transfer ring takes precedence over
   * compression.
   */
  val activeIndicatorMode: ChatUploadProgressIndicatorMode
    get() =
      when {
        compressionIndicatorMode == ChatUploadProgressIndicatorMode.Indeterminate ->
          ChatUploadProgressIndicatorMode.Indeterminate
        transferIndicatorMode == ChatUploadProgressIndicatorMode.Indeterminate ->
          ChatUploadProgressIndicatorMode.Indeterminate
        transferIndicatorMode != ChatUploadProgressIndicatorMode.Hidden -> transferIndicatorMode
        else -> compressionIndicatorMode
      }

  /**
   * Follows the same precedence and falls back to the compression fraction when the transfer ring
   * is hidden.
   */
  val activeFraction: Float
    get() =
      when {
        transferIndicatorMode != ChatUploadProgressIndicatorMode.Hidden -> transferFraction
        else -> compressionFraction
      }
}
