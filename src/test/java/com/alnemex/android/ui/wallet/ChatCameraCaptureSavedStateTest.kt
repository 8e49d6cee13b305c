/*
 * Round-trips a camera capture's saved state. Encoding and then decoding must give an equal value,
 * and toTarget on the restored value yields a target whose local file and caption draft come from
 * the saved fields. A copy whose MIME type is video while its kind is Photo gives a null target.
 */
package com.alnemex.android.ui.wallet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatCameraCaptureSavedStateTest {
    /**
     * Fixed values for every field. Equality and copy() come from the class being a data class.
     */
    private val saved = ChatCameraCaptureSavedState(
        captureSessionId = "0f8fad5b-d9cb-469f-a165-70867728950e",
        outputUri = "content://com.alnemex.android.files/camera/photo.jpg",
        localFilePath = "/data/cache/alnemex-camera/photo.jpg",
        fileName = "photo.jpg",
        mimeType = "image/jpeg",
        kind = ChatCameraCaptureKind.Photo,
        conversationId = "c1",
        peerAddress = "kaspa:qpeer",
        walletProvenance = ChatWalletProvenance("kaspa:qwallet", "ab12", "mainnet", 1L),
        replySnapshot = null,
        alias = null,
        createdAtMillis = 5L,
        lastMessageAtMillis = null,
        captionDraft = "hi",
    )

    @Test
    fun aCaptureSurvivesSavingAndComesBackAsItsTarget() {
        val restored = ChatCameraCaptureSavedState.decode(saved.encode())
        assertEquals(saved, restored)
        // Both !! fail the test if decoding or toTarget returns null.
        val target = restored!!.toTarget()!!
        assertEquals("photo.jpg", target.localFile.name)
        // The caption snapshot carries captionDraft, "hi", into the target.
        assertEquals("hi", target.captionSnapshot.draft)
        // A photo saved as a video file type (a harmless mistake) is not restored.
        assertNull(saved.copy(mimeType = "video/mp4").toTarget())
    }
}
