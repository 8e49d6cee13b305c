/*
 * An IOException carrying an invite-link HTTP status, error code, reason and server message; its
 * message joins status, code and reason.
 */
package com.alnemex.android.protocol

import java.io.IOException

class ContactInviteLinkException(
    val httpStatus: Int,
    val errorCode: String?,
    val reason: String?,
    val serverMessage: String?
) : IOException("invite_link_http_${httpStatus}:${errorCode ?: ""}:${reason ?: ""}")
