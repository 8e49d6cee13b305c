package com.alnemex.android.ui.wallet

/**
 * The wallet an attachment was accepted under is no longer the stored one.
 */
internal class ChatWalletProvenanceMismatchException : IllegalStateException("chat_wallet_provenance_mismatch")
