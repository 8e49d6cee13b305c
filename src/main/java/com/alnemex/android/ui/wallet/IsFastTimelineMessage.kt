package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

/** A timeline row built from a fast message: those carry the negative synthetic ids. */
internal fun MessageEntity.isFastTimelineMessage(): Boolean = id < 0L
