package com.alnemex.android

import java.io.File
import java.io.FileDescriptor
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * What a device's Os does and Robolectric's ShadowLinux does not, for the attachment stores'
 * atomic writes (write a part file, Os.rename it over the target, flush the directory): rename
 * (not shadowed, so a no-op under Robolectric) and opening a directory read-only (ShadowLinux
 * opens every path as a RandomAccessFile, which fails for a directory). The host's flushes are
 * Robolectric's no-ops, so the directory's descriptor is a plain one.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
class ShadowDeviceOs : ShadowLinux() {
    @Implementation
    public override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)

    @Implementation
    fun rename(oldPath: String, newPath: String) {
        Files.move(File(oldPath).toPath(), File(newPath).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }
}
