/*
 * Groups aliases, their peer and receiver mappings, incoming indexer queries and peer addresses
 * into one value.
 */
package com.alnemex.android.chat

internal data class ContextualRouting(
    val aliases: List<String>,
    val peersByAlias: Map<String, String>,
    val receiversByAlias: Map<String, String>,
    val incomingQueries: List<IndexerContextualQuery>,
    val peerAddresses: List<String>,
)
