/*
 * Turns a stored Fast message of the Reference kind into a local attachment file. It loads the
 * wallet, decrypts the envelope with the wallet's private key, parses the chat payload, stores
 * pending attachment metadata, downloads the media into the cache through the relay media client
 * and records the file path. Each stage writes its status through the shared attachment
 * repository, so the stored row shows how far the work got. Errors raised during these steps are
 * caught and returned as a result with materialized false and the error message.
 */
package com.alnemex.android.fast

import android.content.Context
import com.alnemex.android.chat.AlneMexRelayMediaClient
import com.alnemex.android.core.NativeAlneMexCore
import com.alnemex.android.db.FastMessageEntity
import com.alnemex.android.db.AlneMexDatabase
import com.alnemex.android.protocol.AlneMexChatPayload
import com.alnemex.android.wallet.WalletRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The decryptCiphertext function can be swapped out and defaults to the native core decryption; it
 * is passed unchanged to the payload decryptor.
 */
class FastAttachmentMaterializer(
    private val context: Context,
    private val walletRepository: WalletRepository,
    private val database: AlneMexDatabase,
    private val mediaClient: AlneMexRelayMediaClient =
        AlneMexRelayMediaClient(),
    private val decryptCiphertext:
        (String, String) -> String =
        NativeAlneMexCore::decryptKasiaUtf8Hex,
) {
    /**
     * Built once and used by every call, so all status writes go to the same database.
     */
    private val attachments =
        FastAttachmentRepository(database)

    suspend fun materialize(
        fastMessageId: String,
    ): FastAttachmentMaterializationResult {
        // If no message has this id, a failed result is returned without writing any attachment
        // status.
        val message = FastMessageRepository(database).getByFastMessageId(
            fastMessageId,
        ) ?: return FastAttachmentMaterializationResult(
            fastMessageId = fastMessageId,
            materialized = false,
            localPath = null,
            errorMessage = "Fast-Nachricht fehlt.",
        )
        return materialize(message)
    }

    suspend fun materialize(
        message: FastMessageEntity,
    ): FastAttachmentMaterializationResult {
        val id = message.fastMessageId
        // Set once a specific failure state has been stored, so the generic one is skipped.
        var failureRecorded = false
        return try {
            // Comparison trims and ignores case, so " REFERENCE " passes; a failing require lands
            // in the outer catch and is stored through markFailed.
            require(
                message.deliveryKind.trim().equals(
                    FastMessageDeliveryKind.Reference.wireValue,
                    ignoreCase = true,
                ),
            ) {
                "Fast-Nachricht ist keine Reference-Nachricht."
            }

            // A missing wallet raises an error that the outer catch stores as a generic failure.
            val wallet = withContext(Dispatchers.IO) {
                walletRepository.loadStoredWallet()
            } ?: error("Wallet fehlt.")

            // A malformed envelope throws here, before the inner try, so it is stored through
            // markFailed rather than markDecryptFailed.
            val envelope = FastMessageEnvelope.fromJson(
                JSONObject(message.encryptedEnvelope),
            )
            val payload = try {
                val clearJson = FastReferenceAttachmentPayloadDecryptor
                    .decryptPayload(
                        envelope = envelope,
                        privateKeyHex =
                            wallet.privateKeyHex,
                        decryptCiphertext =
                            decryptCiphertext,
                    )
                    ?: error(
                        "Fast Reference konnte nicht " +
                            "entschluesselt werden.",
                    )
                AlneMexChatPayload.parse(clearJson)
            } catch (error: Throwable) {
                attachments.markDecryptFailed(
                    fastMessageId = id,
                    errorMessage =
                        error.message
                            ?: "Fast Reference konnte " +
                                "nicht entschluesselt werden.",
                )
                failureRecorded = true
                throw error
            }

            // A payload that yields no file or media metadata fails through the generic path.
            val metadata =
                payload.toFastAttachmentMetadata()
                    ?: error(
                        "Fast Reference enthaelt keinen Datei- "
                            + "oder Medien-Payload.",
                    )
            // Any direction other than "outbound" (trimmed, case-insensitive), including empty or
            // unknown values, is stored as Inbound.
            attachments.upsertPendingReference(
                fastMessageId = id,
                conversationId =
                    message.conversationId,
                direction =
                    if (
                        message.direction.trim().equals(
                            "outbound",
                            ignoreCase = true,
                        )
                    ) {
                        FastMessageDirection.Outbound
                    } else {
                        FastMessageDirection.Inbound
                    },
                metadata = metadata,
            )

            // Marked before the IO fetch, so the row reads as downloading while the request runs.
            attachments.markDownloading(id)
            val file = try {
                withContext(Dispatchers.IO) {
                    mediaClient.resolveAttachmentToCache(
                        context = context.applicationContext,
                        payload = payload,
                    )
                }
            } catch (error: Throwable) {
                attachments.markDownloadFailed(
                    fastMessageId = id,
                    errorMessage =
                        error.message
                            ?: "Fast-Anhang konnte " +
                                "nicht geladen werden.",
                )
                failureRecorded = true
                throw error
            }

            // markMaterialized must return exactly 1; any other value throws, and the outer catch
            // marks the row failed even though the file was already downloaded.
            check(
                attachments.markMaterialized(
                    fastMessageId = id,
                    localPath =
                        file.absolutePath,
                ) == 1,
            ) {
                "Fast attachment SQL thumbnail " +
                    "postimage was not settled."
            }
            FastAttachmentMaterializationResult(
                fastMessageId = id,
                materialized = true,
                localPath =
                    file.absolutePath,
                errorMessage = null,
            )
        } catch (error: Throwable) {
            // Skips the generic status when the decrypt or download stage has already stored its
            // own failure, so that status is not overwritten.
            if (!failureRecorded) {
                attachments.markFailed(
                    fastMessageId = id,
                    errorMessage =
                        error.message
                            ?: "Fast-Anhang konnte " +
                                "nicht geladen werden.",
                )
            }
            FastAttachmentMaterializationResult(
                fastMessageId = id,
                materialized = false,
                localPath = null,
                errorMessage =
                    error.message,
            )
        }
    }
}
