/*
 * Names the two audio outputs; VoicePlaybackState defaults to Speaker.
 */
package com.alnemex.android.ui.wallet

enum class VoiceAudioOutput {
    Speaker,
    Earpiece,
}
