/*
 * Signals a rejected post mutation with a fixed message.
 */
package com.alnemex.android.pulse

class PulseV2InvalidMutationException : IllegalArgumentException("Pulse V2 mutation is invalid.")
