/*
 * Door-control failure with a message, typed as IOException for I/O error handling.
 */
package com.alnemex.android.door

import java.io.IOException

class DoorControlException(message: String) : IOException(message)
