/*
 * A timeout failure whose message embeds the timeout in milliseconds.
 */
package com.alnemex.android.ui.wallet

class ChatVideoTranscodeWatchdogException(timeoutMillis: Long) :
    IllegalStateException("video_transcode_timeout_${timeoutMillis}ms")
