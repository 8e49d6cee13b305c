/*
 * Checks which wallpaper AlneMexDirectChatWallpaperResolver picks for a chat. The first test
 * round-trips contact preferences through ContactChatPreferencesStore. It then shows a contact's
 * own skin winning over its avatar in a direct chat, while a call with the direct flag false
 * returns the global presentation. The second test shows that the emoji avatar wallpaper appears
 * only when the app-wide switch is on and the contact has not set its avatar mode to Disabled.
 */
package com.alnemex.android.ui.wallet

import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactAvatarWallpaperMode
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.chat.ContactChatWallpaperImagePreferences
import com.alnemex.android.chat.ContactProfileAvatarWallpaperPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Which wallpaper a direct chat shows: the contact's settings from its store, over the app-wide ones. */
@RunWith(RobolectricTestRunner::class)
class AlneMexDirectChatWallpaperResolverTest {
    /**
     * The app-wide skin, expected whenever no contact-specific choice applies.
     */
    private val global = ChatWallpaperSkin.Wallpaper10Large
    /**
     * An avatar with only an emoji and no image.
     */
    private val fox = AlneMexPeerAvatarWallpaperVisual(emoji = "🦊")

    @Test
    fun aContactsOwnSkinOutranksItsAvatarAndAGroupChatKeepsTheGlobalSkin() {
        val store = ContactChatPreferencesStore(RuntimeEnvironment.getApplication())
        // A skin that the picker no longer offers comes back as the default one.
        store.save("kaspa:qold", ContactChatPreferences(wallpaperSkinOverride = ChatWallpaperSkin.Wallpaper02Large))
        // The stored skin is read back as Default, so a contact with such a skin falls back to the
        // default.
        assertEquals(ChatWallpaperSkin.Default, store.load("kaspa:qold").wallpaperSkinOverride)
        store.save("kaspa:qpeer", ContactChatPreferences(wallpaperSkinOverride = ChatWallpaperSkin.Wallpaper06Large))
        val preferences = store.load("kaspa:qpeer")

        // The first argument true marks a direct chat; the contact's skin then wins over the
        // avatar.
        val direct = AlneMexDirectChatWallpaperResolver.resolve(true, global, preferences, fox, profileAvatarWallpaperEnabled = true)
        assertEquals(AlneMexDirectChatWallpaperSource.ContactSkin, direct.source)
        assertEquals(ChatWallpaperSkin.Wallpaper06Large, direct.skin)

        val group = AlneMexDirectChatWallpaperResolver.resolve(false, global, preferences, fox, profileAvatarWallpaperEnabled = true)
        // With the first argument false, the whole result must equal the global presentation, with
        // no contact data in it.
        assertEquals(AlneMexDirectChatWallpaperPresentation.global(global), group)
    }

    @Test
    fun theAvatarWallpaperNeedsTheAppWideSwitchAndTheContactsConsent() {
        // A custom image with a blank path is the harmless mistake: it is ignored, not shown.
        val preferences = ContactChatPreferences(customWallpaperImage = ContactChatWallpaperImagePreferences("  "))
        // The trailing lambda below answers false, and the expected source is the emoji, so this
        // image path is never shown.
        val unreadableImage = AlneMexPeerAvatarWallpaperVisual(imagePath = "/gone.png", emoji = "🦊")
        fun resolve(prefs: ContactChatPreferences, enabled: Boolean) = AlneMexDirectChatWallpaperResolver.resolve(
            true, global, prefs, unreadableImage, enabled, profileAvatarWallpaperBrightnessPercent = 40,
        ) { false }

        val shown = resolve(preferences, enabled = true)
        assertEquals(AlneMexDirectChatWallpaperSource.PeerAvatarEmoji, shown.source)
        assertEquals("🦊", shown.profileAvatar?.emoji)
        // An untouched contact brightness follows the app-wide value.
        assertEquals(40, shown.profileAvatar?.settings?.brightnessPercent)

        // With the app-wide switch off, the global skin is used even though the contact has an
        // avatar.
        assertEquals(AlneMexDirectChatWallpaperSource.GlobalSkin, resolve(preferences, enabled = false).source)
        val declined = preferences.copy(avatarWallpaper = ContactProfileAvatarWallpaperPreferences(mode = ContactAvatarWallpaperMode.Disabled))
        // A contact whose avatar mode is Disabled also gets the global skin while the switch is
        // on.
        assertEquals(AlneMexDirectChatWallpaperSource.GlobalSkin, resolve(declined, enabled = true).source)
    }
}
