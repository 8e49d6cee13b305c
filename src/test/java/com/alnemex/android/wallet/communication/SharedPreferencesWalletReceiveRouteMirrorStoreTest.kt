/*
 * Checks how SharedPreferencesWalletReceiveRouteMirrorStore publishes and reads a mirror holding
 * one current route and one grace route. replace needs the generation token read from
 * generation(). A write with a stale token is refused, and so is one whose sequence is below the
 * stored one; neither touches the stored mirror. load takes the current time and drops a grace
 * route after its bound: it is kept at 2_000 and gone at 6_000 when the bound is 5_000.
 */
package com.alnemex.android.wallet.communication

import com.alnemex.android.protocol.Hashing
import com.alnemex.android.wallet.KaspaAddress
import com.alnemex.android.wallet.KaspaNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesWalletReceiveRouteMirrorStoreTest {
    /**
     * Derives a whole route from one repeated byte. The testnet address comes from 32 copies of
     * it, and the hex key is the byte in two-digit form repeated 32 times, "02" × 32 for keyByte
     * 2. The key id is the first 16 hex characters of that key's SHA-256, and the index equals the
     * byte. requireNotNull fails the test if create returns null.
     */
    private fun route(source: WalletReceiveRouteMirrorSource, keyByte: Int, graceUntilMillis: Long?): WalletReceiveRouteMirrorRoute {
        val publicKeyHex = "%02x".format(keyByte).repeat(32)
        return requireNotNull(
            WalletReceiveRouteMirrorRoute.create(
                source = source,
                address = KaspaAddress.fromPublicKey(ByteArray(32) { keyByte.toByte() }, KaspaNetwork.Testnet),
                publicKeyHex = publicKeyHex,
                keyId = Hashing.sha256Hex(publicKeyHex).take(16),
                account = 2,
                chain = 0,
                index = keyByte,
                graceUntilMillis = graceUntilMillis,
                expectedNetwork = "testnet",
            ),
        )
    }

    /**
     * The same two routes every time, with only the sequence changing, so mirrors with equal
     * sequences compare equal.
     */
    private fun mirror(sequence: Long) = WalletReceiveRouteMirror.create(
        walletRootId = "root-1",
        network = "testnet",
        sequence = sequence,
        updatedAtMillis = 1_000L,
        routes = listOf(
            route(WalletReceiveRouteMirrorSource.Current, 2, null),
            route(WalletReceiveRouteMirrorSource.Grace, 3, 5_000L),
        ),
    )

    @Test
    fun publishedMirrorIsReadBackAndItsGraceRouteExpires() {
        val store = SharedPreferencesWalletReceiveRouteMirrorStore(RuntimeEnvironment.getApplication())
        val generation = store.generation()

        // Read at 2_000, before the grace bound, the loaded mirror equals the one stored.
        assertEquals(WalletReceiveRouteMirrorPublishResult.Stored, store.replace(mirror(4), generation, 2_000L))
        assertEquals(mirror(4), store.load(2_000L))
        // After the grace boundary only the current route is left.
        assertEquals(
            listOf(WalletReceiveRouteMirrorSource.Current),
            store.load(6_000L)?.routes?.map { it.source },
        )
    }

    @Test
    fun staleGenerationAndOlderSequenceAreRefused() {
        val store = SharedPreferencesWalletReceiveRouteMirrorStore(RuntimeEnvironment.getApplication())
        val generation = store.generation()
        store.replace(mirror(4), generation, 2_000L)

        // The token read before the first replace no longer matches, so even the higher sequence 5
        // is refused.
        assertEquals(WalletReceiveRouteMirrorPublishResult.GenerationChanged, store.replace(mirror(5), generation, 2_000L))
        // With a fresh token, sequence 3 is below the stored 4 and is refused as KeptNewer.
        assertEquals(WalletReceiveRouteMirrorPublishResult.KeptNewer, store.replace(mirror(3), store.generation(), 2_000L))
        assertEquals(4L, store.load(2_000L)?.sequence)
        // clear removes the mirror, so load returns null.
        store.clear()
        assertNull(store.load(2_000L))
    }
}
