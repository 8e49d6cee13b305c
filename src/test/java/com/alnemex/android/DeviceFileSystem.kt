package com.alnemex.android

import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLinux

/**
 * The device's file system where Robolectric's ShadowLinux lacks it: a directory opens read-only
 * (as Linux allows, to fsync its entries; fsync and close of that descriptor do nothing here), and
 * Os.rename renames on the host's file system (rename(2), replacing the target) instead of being a
 * native no-op.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
class DeviceFileSystem : ShadowLinux() {
    @Implementation
    @Throws(ErrnoException::class)
    override fun open(path: String, flags: Int, mode: Int): FileDescriptor =
        if (File(path).isDirectory) FileDescriptor() else super.open(path, flags, mode)

    @Implementation
    @Throws(ErrnoException::class)
    fun rename(oldPath: String, newPath: String) {
        if (!File(oldPath).renameTo(File(newPath))) throw ErrnoException("rename", OsConstants.ENOENT)
    }
}
