package com.alnemex.android

import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * What a device's Os.open does for a directory and Robolectric's ShadowLinux does not (it opens
 * every path as a RandomAccessFile, which fails for a directory with EIO): opening a directory
 * read-only, as the attachment stores do to flush a directory's entries (fsyncDirectory). The
 * host's flushes are Robolectric's no-ops, so the descriptor is a plain one.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowDirectoryOpen : ShadowLinux() {
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)
}
