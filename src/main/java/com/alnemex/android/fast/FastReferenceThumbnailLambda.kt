/*
 * Hands the encoded thumbnail and decoded-byte limit to AndroidFastQuotedThumbnailReducer on the
 * Default dispatcher, returning its possibly null result.
 */
package com.alnemex.android.fast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FastReferenceThumbnailLambda : suspend (String, Int) -> String? {
    override suspend fun invoke(encoded: String, maximumDecodedBytes: Int): String? = withContext(Dispatchers.Default) {
        AndroidFastQuotedThumbnailReducer.reduce(
            encoded,
            maximumDecodedBytes,
        )
    }
}
