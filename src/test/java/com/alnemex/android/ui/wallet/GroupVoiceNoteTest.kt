package com.alnemex.android.ui.wallet

import android.Manifest
import android.webkit.MimeTypeMap
import com.alnemex.android.chat.RelayDataServerSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.i18n.alnemexText
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.protocol.AlneMexChatPayloadKind
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A voice note in a group through MainActivity: recorded, sent with the group's Send, uploaded to the
 * relay; it plays from its bubble and stops when the group is left.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ChatsTabVoiceNoteTest.Microphone::class])
class GroupVoiceNoteTest {
    private val groups = GroupsDriver()

    @After
    fun stop() = groups.close()

    @Test
    fun aVoiceNoteSentInAGroupIsStoredAsAudioOnTheRelay() {
        shadowOf(groups.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        RelayDataServerSettingsStore(groups.app).save(
            RelayDataServerSettings(baseUrl = "https://us-direct.relay.example", enabled = true, verifiedAtMillis = System.currentTimeMillis()),
        )
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("m4a", "audio/mp4")
        groups.start()
        val group = groups.createAndOpen("Band")

        groups.click(alnemexText("Sprachnachricht aufnehmen"))
        Thread.sleep(600)
        groups.click(alnemexText("Sprachnachricht stoppen"))
        groups.click(alnemexText("Senden"))

        val audio = groups.until {
            groups.stored(group.groupId).map { AlneMexChatPayload.parse(it.payload) }.firstOrNull { it.kind == AlneMexChatPayloadKind.Audio }
        }
        assertTrue(audio.downloadUrl!!.startsWith("https://us-direct.relay.example/"))

        // The sent note plays from its bubble and pauses; leaving the group stops it.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600_000, 0) }
        groups.click(alnemexText("Abspielen"))
        groups.click(alnemexText("Pause"))
        // Paused, the bubble knows its note is fetched.
        groups.shown(alnemexText("Bereit"))
        groups.click(alnemexText("Abspielen"))
        groups.shown(alnemexText("Pause"))
        groups.activity.onBackPressedDispatcher.onBackPressed()
        groups.frames()
        groups.click("Band")
        groups.shown(alnemexText("Abspielen"))
    }
}
