/*
 * Drives DirectChatDriver through the contact settings of an open chat, then loads
 * ContactChatPreferencesStore for the peer and checks the three saved overrides. with(driver)
 * makes the driver's helpers and its app and peer the receiver. The clicks run in the on-screen
 * order: wallpaper none, the first toggle on the colours screen, then notifications off, and
 * finally Save.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContactNotificationModeOverride
import com.alnemex.android.clickNearest
import com.alnemex.android.i18n.alnemexText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The contact's chat settings from the open chat: wallpaper, own colours and notifications are saved for the contact. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ChatContactSettingsJobTest {
    private val driver = DirectChatDriver()

    @After
    fun stop() = driver.close()

    @Test
    fun theContactsWallpaperColoursAndNotificationsAreSaved() = with(driver) {
        openChat()
        click(alnemexText("Einstellungen oeffnen"))
        click(alnemexText("Chat-Hintergrund"))
        click(alnemexText("Kein Hintergrund"))
        click(alnemexText("Chat-Farben"))
        // Waits for the first node with a toggleable state and clicks it. The test only asserts
        // afterwards that custom bubble colours were saved.
        clickNearest(await { it.config.getOrNull(SemanticsProperties.ToggleableState) != null })
        frames()
        click(alnemexText("Benachrichtigungen"))
        click(alnemexText("Aus"))
        click(alnemexText("Speichern"))
        // Waiting for "Speichern" to disappear means the settings screen has closed before the
        // store is read.
        waitFor { alnemexText("Speichern") !in texts() }

        val saved = ContactChatPreferencesStore(app).load(peer)
        assertEquals(ChatWallpaperSkin.None, saved.wallpaperSkinOverride)
        assertNotNull(saved.customBubbleColors)
        assertEquals(ContactNotificationModeOverride.Off, saved.notificationModeOverride)
    }
}
