/*
 * Declares an internal singleton object that carries no members or state.
 */
package com.alnemex.android.chat

internal object rejectedMutation
