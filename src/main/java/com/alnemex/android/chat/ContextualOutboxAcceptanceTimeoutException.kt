/*
 * IOException reporting a broadcast transaction the indexer did not observe, keeping its id in
 * missingTxId.
 */
package com.alnemex.android.chat

import java.io.IOException

class ContextualOutboxAcceptanceTimeoutException(
    val missingTxId: String
) : IOException("Broadcasted transaction was not observed by the AlneMex indexer: $missingTxId")
