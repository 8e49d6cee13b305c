/*
 * A string counts as a UUID only if it already equals the lowercase canonical text of its parsed
 * form. Parse errors yield false.
 */
package com.alnemex.android.wallet.kns

import java.util.Locale
import java.util.UUID

internal fun String.isCanonicalMediaUuid(): Boolean =
    runCatching { UUID.fromString(this).toString().lowercase(Locale.US) == this }.getOrDefault(false)
