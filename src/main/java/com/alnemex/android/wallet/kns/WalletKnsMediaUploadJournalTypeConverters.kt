package com.alnemex.android.wallet.kns

/**
 * Type converters of the media upload journal database. Every column maps to a plain SQLite
 * integer, text or blob type, so it holds none.
 */
class WalletKnsMediaUploadJournalTypeConverters
