package com.alnemex.android.ui.wallet

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import androidx.core.content.FileProvider
import com.alnemex.android.chat.AlneMexRelayRuntimeSettings
import com.alnemex.android.chat.RelayDataServerSettings
import com.alnemex.android.chat.RelayDataServerSettingsStore
import com.alnemex.android.i18n.alnemexText
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A group's attachment through MainActivity: the group's file picker (answered here with an image the
 * app's FileProvider serves) stages the image as the group's draft, Send uploads it to the relay
 * stand-in (its progress shown in the group) and stores its reference in the group, and the sent image opens in the fullscreen viewer
 * and stays open.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class GroupAttachmentJobsTest {
    private val driver = GroupsDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun aPickedImageIsSentToTheGroupAndOpensFullscreen() {
        RelayDataServerSettingsStore(driver.app).apply {
            save(RelayDataServerSettings("stand-in", "https://us-direct.relay.example/media", enabled = true, verifiedAtMillis = 1L))
            AlneMexRelayRuntimeSettings.reloadFrom(this)
        }
        val photo = File(driver.app.cacheDir, "alnemex-camera/harbour.png").apply {
            parentFile!!.mkdirs()
            outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        driver.start()
        val group = driver.createAndOpen("Hafen")
        driver.click(alnemexText("Anhang hinzufuegen"))
        // The device's document picker answers with the chosen file.
        shadowOf(driver.activity).run {
            receiveResult(
                nextStartedActivityForResult.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(driver.app, "com.alnemex.app.fileprovider", photo)),
            )
        }
        driver.shown("harbour.png")
        driver.click(alnemexText("Senden"))
        // The upload shows its progress in the group until its message is there.
        driver.until { driver.texts().firstOrNull { it.startsWith(alnemexText("Wird vorbereitet") + " · ") || it.startsWith("Upload · ") } }

        val sent = driver.until { driver.stored(group.groupId).firstOrNull { "relay.example" in it.payload } }
        val reference = Regex("https:[^\"]*relay\\.example[^\"]*").find(sent.payload)!!.value.replace("\\/", "/")
        assertEquals(200, (URL(reference).openConnection() as HttpURLConnection).responseCode)

        // The sent image opens in the group's fullscreen viewer, which stays open.
        driver.shown(alnemexText("Tippen zum Ansehen"))
        driver.click(alnemexText("Laden"))
        driver.shownOnTop(alnemexText("Teilen"))
        repeat(150) { driver.frames() }
        driver.shownOnTop(alnemexText("Teilen"))
    }
}
