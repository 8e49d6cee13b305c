/*
 * Receipt verification response as a fieldless data object; it carries no values.
 */
package com.alnemex.android.protocol

data object DirectInviteReceiptVerifyResponseV1
