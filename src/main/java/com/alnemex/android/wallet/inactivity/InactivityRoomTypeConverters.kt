package com.alnemex.android.wallet.inactivity

/**
 * Type converters of the inactivity lifecycle database. Every column maps to a plain SQLite
 * integer or text type, so it holds none.
 */
class InactivityRoomTypeConverters
