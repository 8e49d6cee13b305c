/*
 * Holds one set of RPC and indexer evidence values as read-only properties, and since it is a data
 * class, two instances are equal only when all 24 properties match.
 */
package com.alnemex.android.wallet

/**
 * The constructor runs no checks, so each property keeps exactly what the caller passes. The
 * boolean flags are stored as given and are not derived from the other fields.
 */
data class Testnet10RpcIndexerVerifiedEvidenceV1(
    val schemaVersion: Int,
    val type: String,
    val networkId: String,
    val runIdSha256: String,
    val rpcApiVersion: String,
    val rpcApiRevision: Long,
    val serverVersion: String,
    val indexerApiVersion: String,
    val indexerApiRevision: Long,
    val indexerVersion: String,
    val serverSynchronized: Boolean,
    val utxoIndexEnabled: Boolean,
    val virtualDaaScore: Long,
    val acceptingBlockHash: String,
    val acceptingDaaScore: Long,
    val outpointStatus: String,
    val outpointRevalidatedAfterReorg: Boolean,
    val reorgDepth: Long,
    val captureStartedAtMillis: Long,
    val captureCompletedAtMillis: Long,
    val evidenceSha256: String,
    val rpcIndexerConsistent: Boolean,
    val stableRpcIndexer: Boolean,
    val mainnetAllowed: Boolean,
)
