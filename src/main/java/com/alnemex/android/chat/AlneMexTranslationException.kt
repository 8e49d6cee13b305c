/*
 * Exception carrying only a message, with no cause or extra fields.
 */
package com.alnemex.android.chat

class AlneMexTranslationException(message: String) : Exception(message)
