package com.alnemex.android.ui.wallet

import com.alnemex.android.db.MessageEntity

// No-op callback for messages that were marked read locally.
internal val noOpLocalMessageRead: suspend (MessageEntity) -> Unit = {}
