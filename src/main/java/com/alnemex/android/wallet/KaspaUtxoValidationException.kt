/*
 * A message-only IOException, so handlers that catch IOException also catch it.
 */
package com.alnemex.android.wallet

import java.io.IOException

class KaspaUtxoValidationException(message: String) : IOException(message)
