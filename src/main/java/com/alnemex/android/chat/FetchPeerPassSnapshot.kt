package com.alnemex.android.chat

// Contextual aliases and queries are only sent when contextual fetching is enabled.
internal suspend fun ContextualChatSyncer.fetchPeerPassSnapshot(walletAddress: String, contextualAliases: List<String>, contextualQueries: List<IndexerContextualQuery>, handshakeLimit: Int, contextualFetchLimit: Int): IndexerChatSnapshot = indexerClient.fetchWalletSnapshot(walletAddress, handshakeLimit, contextualAliases.takeIf { contextualFetchLimit > 0 }.orEmpty(), contextualQueries.takeIf { contextualFetchLimit > 0 }.orEmpty())
