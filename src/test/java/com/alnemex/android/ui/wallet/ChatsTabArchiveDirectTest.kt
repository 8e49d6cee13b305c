package com.alnemex.android.ui.wallet

import androidx.compose.runtime.mutableStateOf
import com.alnemex.android.chat.ChatListPreferences
import com.alnemex.android.chat.ChatListPreferencesStore
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.ConversationEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Archiving a direct chat from the chat list: kept per wallet, undone from the archive view. */
@RunWith(RobolectricTestRunner::class)
class ChatsTabArchiveDirectTest {
    private val context = RuntimeEnvironment.getApplication()
    private fun newAddress() = NativeAlneMexCore.deriveWalletMaterial(NativeAlneMexCore.generateMnemonic()).address

    @Test
    fun anArchivedChatStaysArchivedForItsWalletAloneUntilItIsBroughtBack() {
        val mine = ChatListPreferencesStore(context, newAddress())
        val peer = "kaspa:QPEER"
        val row = CombinedChatListRow.Direct(
            ChatListRowModel(ConversationEntity("c1", peer, null, 1L, 2L), "Peer", null, peer, "hi", 2L, 0, null, 0),
        )
        val preferences = mutableStateOf(mine.load())
        val showArchived = mutableStateOf(true)

        ChatsTabArchiveDirect(mine, row, preferences).invoke()
        assertTrue(preferences.value.isArchivedDirect("kaspa:qpeer"))
        assertTrue(mine.load().isArchivedDirect(peer))
        // Another wallet on the same phone keeps its own chat list.
        assertFalse(ChatListPreferencesStore(context, newAddress()).load().isArchivedDirect(peer))

        // Bringing back the last archived chat also leaves the archive view.
        ChatsTabUnarchiveDirect(mine, row, listOf(row), preferences, showArchived).invoke()
        assertFalse(preferences.value.isArchivedDirect(peer))
        assertFalse(showArchived.value)

        // Without a usable wallet address nothing is stored.
        val unscoped = ChatListPreferencesStore(context, "not-an-address")
        assertEquals(ChatListPreferences(), unscoped.archiveDirect(peer))
    }
}
