/*
 * Maps a network name to the CoreNetwork whose wireName equals it after trimming and lowercasing,
 * so " MAINNET " matches "mainnet"; anything unknown throws.
 */
package com.alnemex.android.chat

import com.alnemex.android.core.CoreNetwork
import java.util.Locale

internal fun directChatCoreNetwork(network: String): CoreNetwork {
    val normalized = network.trim().lowercase(Locale.ROOT)
    return CoreNetwork.entries.firstOrNull { it.wireName == normalized }
        ?: throw IllegalStateException("Invalid wallet network")
}

/**
 * The JvmName keeps this extension from clashing with the top-level function, since both compile
 * to a static method taking one String.
 */
@JvmName("directChatCoreNetworkOf")
internal fun String.directChatCoreNetwork(): CoreNetwork = directChatCoreNetwork(this)
