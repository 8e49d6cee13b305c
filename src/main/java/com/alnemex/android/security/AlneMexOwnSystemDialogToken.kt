/*
 * Declares an empty class whose instances carry only their identity.
 */
package com.alnemex.android.security

class AlneMexOwnSystemDialogToken
