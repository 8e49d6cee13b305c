/*
 * Marked suspend but returns its wallet argument unchanged without suspending.
 */
package com.alnemex.android.chat

import com.alnemex.android.data.StoredWallet

private suspend fun syncPeerWallet(wallet: StoredWallet): StoredWallet = wallet
