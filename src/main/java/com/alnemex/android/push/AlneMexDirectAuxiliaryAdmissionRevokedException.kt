/*
 * An IllegalStateException subtype whose message is fixed at construction.
 */
package com.alnemex.android.push

class AlneMexDirectAuxiliaryAdmissionRevokedException :
    IllegalStateException("Direct auxiliary contact authority was revoked before transport")
