package com.alnemex.android.wallet.identity

/**
 * Type converters of the identity database. Every column maps to a plain SQLite integer or text
 * type, so it holds none.
 */
class WalletIdentityRoomConverters
