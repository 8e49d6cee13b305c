/*
 * Calls saveContactSettings twice against the real database and preferences store. The first call
 * uses a padded name and checks the callbacks, the saving and status states, and the stored
 * contact, conversation and wallpaper. The second uses a blank name and checks that the manual
 * name is cleared.
 */
package com.alnemex.android.ui.wallet

import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatPreferences
import com.alnemex.android.chat.ContactChatPreferencesStore
import com.alnemex.android.db.AlneMexDatabaseProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The contact chat settings dialog's save: the name on contact and chat, the chat preferences beside. */
@RunWith(RobolectricTestRunner::class)
class SaveContactSettingsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val database = AlneMexDatabaseProvider.get(context)
    private val store = ContactChatPreferencesStore(context)
    private val peer = "kaspa:qpeer"

    @Test
    fun aNameAndAWallpaperAreSavedAndABlankNameClearsTheManualName() = runBlocking {
        // Records the callbacks in call order; the save must report saved before dismissed.
        val events = mutableListOf<String>()
        // Starts as true, so the assertion below shows that the save itself reset it.
        val saving = mutableStateOf(true)
        val status = mutableStateOf<String?>("")
        // Fixes conversation "c1" and the wallpaper override, so each call differs only in the
        // name.
        suspend fun save(name: String) = saveContactSettings(
            context, peer, name, "c1", store,
            ContactChatPreferences(wallpaperSkinOverride = ChatWallpaperSkin.Wallpaper06Large),
            onSaved = { events += "saved" }, onDismiss = { events += "dismissed" },
            isSaving = saving, status = status,
        )

        save("  Anna ")
        assertEquals(listOf("saved", "dismissed"), events)
        assertFalse(saving.value)
        assertEquals("", status.value)
        val contact = database.contactDao().get(peer)!!
        assertEquals("Anna", contact.displayName)
        assertEquals("manual", contact.displayNameSource)
        assertEquals("Anna", database.conversationDao().get("c1")?.alias)
        assertEquals(ChatWallpaperSkin.Wallpaper06Large, store.load(peer).wallpaperSkinOverride)

        // A blank name is no name: the manual one is removed from contact and chat.
        save("   ")
        // The ?. lets this pass whether the contact row is removed or kept with a null name.
        assertNull(database.contactDao().get(peer)?.displayName)
        assertNull(database.conversationDao().get("c1")?.alias)
    }
}
