/*
 * Exercises AlneMexProfileStore for one owner address. An emoji avatar is drawn to a file and
 * saved with local settings that take the image in as a managed asset. An image outside the
 * profile folders is not taken in, and a remote avatar keeps the newer of two updates. Each test
 * runs its store calls through io, on Dispatchers.IO.
 */
package com.alnemex.android.profile

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/**
 * The native graphics mode gives Robolectric real bitmap rendering for the emoji avatar drawing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlneMexProfileStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val address = "kaspa:qprofileowner"

    @Test
    fun emojiAvatarProfileIsSavedAsAManagedAssetAndReadBack() = io {
        // As the profile editor saves: the emoji is drawn to a file, then the settings are stored.
        val store = AlneMexProfileStore(context, address)
        val drawn = store.saveAvatarImageFromEmoji(address, "🙂")
        // The owner is passed upper-case and padded, yet the saved record presents the plain
        // lower-case address.
        val saved = store.saveLocal(" KASPA:QPROFILEOWNER ", AlneMexLocalProfileSettings(displayName = "Alice", avatarEmoji = "🙂", avatarImagePath = drawn))

        assertNotNull(saved.avatarAssetId)
        // The saved path differs from the drawn file, so the image was copied into a managed
        // location rather than referenced where it was drawn.
        assertNotEquals(drawn, saved.avatarImagePath)
        assertTrue(File(saved.avatarImagePath!!).isFile)
        assertEquals(address, saved.presentedOwnerAddress)
        assertEquals(saved, store.loadLocal(address))
        assertEquals(saved.avatarAssetId, store.localAvatarAsset(address)?.assetId)

        // The harmless mistake: a blank emoji is refused.
        try {
            store.saveAvatarImageFromEmoji(address, "  ")
            // Reached only if no exception was thrown; the catch below accepts only
            // IllegalArgumentException.
            throw AssertionError("a blank emoji was drawn")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun imageOutsideTheProfileFoldersIsNotTakenIn() = io {
        val store = AlneMexProfileStore(context, address)
        // The file sits under filesDir but outside the store's own folders.
        val foreign = File(context.filesDir, "elsewhere/a.png").apply { parentFile?.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val saved = store.saveLocal(address, AlneMexLocalProfileSettings(displayName = "Bob", avatarImagePath = foreign.absolutePath))
        // The settings are still saved, but without an asset id, so the foreign image is not
        // adopted.
        assertNull(saved.avatarAssetId)
        assertNull(store.localAvatarAsset(address))
    }

    @Test
    fun olderRemoteAvatarDoesNotReplaceANewerOne() = io {
        val store = AlneMexProfileStore(context, address)
        val peer = "kaspa:qpeer"
        val newer = AlneMexRemoteProfileAvatar(ownerAddress = peer, emoji = "🦊", fileReferenceJson = null, updatedAtMillis = 2_000L)
        assertTrue(store.applyRemoteAvatar(newer))
        // The update with 1 000 is older than the stored 2 000, so it is refused and the fox emoji
        // stays.
        assertEquals(false, store.applyRemoteAvatar(newer.copy(emoji = "🐢", updatedAtMillis = 1_000L)))
        assertEquals("🦊", store.loadRemote(peer)?.emoji)
    }

    // The store's SQL refuses to run off Dispatchers.IO, as the app's callers do.
    private fun io(block: () -> Unit) = runBlocking(Dispatchers.IO) { block() }
}
