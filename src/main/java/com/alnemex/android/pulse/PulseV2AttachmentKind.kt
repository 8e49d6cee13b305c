/*
 * Enumerates six attachment kinds: Image, Video, Audio, File, Link and Unknown.
 */
package com.alnemex.android.pulse

enum class PulseV2AttachmentKind {
    Image,
    Video,
    Audio,
    File,
    Link,
    Unknown,
}
