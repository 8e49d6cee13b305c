/*
 * Marks an over-limit group media size; IllegalArgumentException catch blocks also receive it.
 */
package com.alnemex.android.ui.wallet

internal class GroupMediaSizeLimitException(message: String) :
    IllegalArgumentException(message)
