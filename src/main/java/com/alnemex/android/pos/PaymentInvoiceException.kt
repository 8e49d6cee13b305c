/*
 * An IOException that carries only a message, so IOException handlers also catch it.
 */
package com.alnemex.android.pos

import java.io.IOException

class PaymentInvoiceException(message: String) : IOException(message)
