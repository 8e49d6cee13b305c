/*
 * Whether a camera capture produces a photo or a video.
 */
package com.alnemex.android.ui.wallet

enum class ChatCameraCaptureKind { Photo, Video }
