/*
 * Draws a chat wallpaper as a black base, an optional faint skin drawable under a dark gradient,
 * and on top either a full-bleed custom image, a round profile-avatar image or a round emoji disc.
 * The composable turns its inputs into a desired presentation, then works out a transition that
 * either shows that presentation at once or keeps the committed one on screen while a local file
 * is decoded off the main thread. The committed state holds a presentation together with its
 * bitmap, and it is rewritten after each composition to match what was drawn. A finished decode is
 * published only if it still matches the latest desired presentation; otherwise its bitmap is
 * recycled. Decodes run one at a time behind a process-wide mutex and are downsampled by powers of
 * two.
 */
package com.alnemex.android.ui.wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalDensity
import com.alnemex.android.R
import com.alnemex.android.chat.ChatWallpaperSkin
import com.alnemex.android.chat.ContactChatWallpaperImagePreferences
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cap on either side of a decoded bitmap, used as the default limit when choosing the sample size.
 */
internal const val alneMexWallpaperMaxDecodedDimensionPx = 2048

// Serializes every local wallpaper decode for the process.
private val alneMexWallpaperBitmapDecodeMutex = Mutex()

/**
 * Returns the smallest power of two that brings both integer-divided sides within maxDimension.
 * For example, 5000x3000 with a limit of 2048 tries 1 (5000 is too wide), then 2 (2500 is still
 * too wide), then 4 (1250x750), and returns 4.
 */
internal fun alneMexWallpaperBitmapSampleSize(
    width: Int,
    height: Int,
    maxDimension: Int = alneMexWallpaperMaxDecodedDimensionPx,
): Int {
    // Unknown bounds or a non-positive limit mean no downsampling; with a negative limit the
    // loop's condition could never become false.
    if (width <= 0 || height <= 0 || maxDimension <= 0) return 1
    var sampleSize = 1
    while (width / sampleSize > maxDimension || height / sampleSize > maxDimension) {
        sampleSize *= 2
    }
    return sampleSize
}

/**
 * Shows the wallpaper for the given skin, custom image preferences and avatar layer, keeping the
 * old picture visible until a new file's bitmap is ready.
 */
@Composable
internal fun AlneMexWallpaperBackground(
    modifier: Modifier = Modifier,
    skin: ChatWallpaperSkin = ChatWallpaperSkin.Default,
    preferences: ContactChatWallpaperImagePreferences? = null,
    layer: AlneMexProfileAvatarWallpaperLayer? = null
) {
    // Recomputed only when one of the three inputs changes, so the presentation stays the same
    // object across unrelated recompositions.
    val desiredPresentation = remember(skin, preferences, layer) {
        alneMexWallpaperPresentation(skin, preferences, layer)
    }
    // The retained presentation is what is currently shown. A pending selection keeps
    // this value unchanged until its bitmap is ready.
    val committedWallpaper = remember { mutableStateOf<AlneMexRenderedWallpaperPresentation?>(null) }
    // Keyed on the committed presentation, so once a decode is published this is recomputed. With
    // the same path on both sides it then yields a visible desired presentation and no decode.
    val transition = remember(committedWallpaper.value?.presentation, desiredPresentation) {
        alneMexWallpaperPresentationTransition(
            current = committedWallpaper.value?.presentation,
            desired = desiredPresentation,
        )
    }
    // Pairs the visible presentation with the committed bitmap when their paths match; otherwise
    // the visual is dropped.
    val rendered = remember(committedWallpaper.value, transition.visible) {
        alneMexRenderableWallpaperPresentation(committedWallpaper.value, transition.visible)
    }
    // Lets the decode coroutine read the newest desired presentation after it resumes, without
    // restarting the effect.
    val currentDesiredPresentation = rememberUpdatedState(desiredPresentation)
    // Runs after each successful composition. The inequality check avoids a state write, and so a
    // recomposition, when nothing changed.
    SideEffect {
        // Keep the retained presentation in step with what is rendered.
        if (committedWallpaper.value != rendered) {
            committedWallpaper.value = rendered
        }
    }
    val pendingDecode = transition.decode
    // Changing either key cancels the running decode and starts another. A failed decode is
    // published with a null visual, after which the transition again asks to decode the same
    // desired presentation; both keys are unchanged, so the file is not retried until the inputs
    // change.
    LaunchedEffect(desiredPresentation, pendingDecode) {
        val decodeTarget = transition.decode ?: return@LaunchedEffect
        val visual = decodeTarget.visual as? AlneMexWallpaperVisualPresentation.BitmapBacked
            ?: return@LaunchedEffect
        // A decode that finishes after cancellation or after being superseded is
        // recycled instead of published.
        val decodedBitmap = decodeLocalWallpaperBitmap(visual.imagePath)
        // decodeLocalWallpaperBitmap rethrows on cancellation, but the coroutine may still be
        // cancelled or superseded after it returns, so both are checked here.
        if (!isActive || !alneMexWallpaperDecodeMayPublish(decodeTarget, currentDesiredPresentation.value)) {
            decodedBitmap?.takeIf { !it.isRecycled }?.recycle()
            return@LaunchedEffect
        }
        // A nonexistent or corrupt path has no bitmap and therefore falls through
        // to the skin background instead of throwing.
        committedWallpaper.value = if (decodedBitmap != null) {
            // Publishing this triggers recomposition; the transition then sees the same path on
            // both sides and shows the desired settings directly.
            AlneMexRenderedWallpaperPresentation(decodeTarget, decodedBitmap)
        } else {
            // Publish the selection without its visual.
            AlneMexRenderedWallpaperPresentation(decodeTarget.copy(visual = null), bitmap = null)
        }
    }
    // Children stack in order: black base, then the skin layer, then the visual.
    Box(
        modifier = modifier.background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        ChatWallpaperSkinLayer(skin = rendered.presentation.skin)
        // Bitmap-backed visuals reach this point only together with a bitmap, because the
        // renderable step drops the visual otherwise; the null checks just unwrap it.
        when (val visual = rendered.presentation.visual) {
            null -> Unit
            is AlneMexWallpaperVisualPresentation.CustomImage -> rendered.bitmap?.let {
                CustomChatWallpaperImage(bitmap = it, settings = visual.settings)
            }
            is AlneMexWallpaperVisualPresentation.ProfileAvatarImage -> rendered.bitmap?.let {
                // Builds a layer from the visual because the frame reads its position, size and
                // brightness from a layer.
                ProfileAvatarChatWallpaperImage(
                    bitmap = it,
                    layer = AlneMexProfileAvatarWallpaperLayer(
                        imagePath = visual.imagePath,
                        settings = visual.settings
                    )
                )
            }
            is AlneMexWallpaperVisualPresentation.ProfileAvatarEmoji -> ProfileAvatarChatWallpaperEmoji(
                layer = AlneMexProfileAvatarWallpaperLayer(
                    imagePath = null,
                    emoji = visual.emoji,
                    settings = visual.settings
                )
            )
        }
    }
}

/**
 * Decides what to show now and what, if anything, to decode. For example, if the current
 * presentation shows path A and the desired one uses path B, A stays visible with its old settings
 * and B is decoded. On first composition, with nothing committed, the desired skin is shown
 * without its visual.
 */
internal fun alneMexWallpaperPresentationTransition(
    current: AlneMexWallpaperPresentation?,
    desired: AlneMexWallpaperPresentation,
): AlneMexWallpaperPresentationTransition =
    when (val visual = desired.visual) {
        // A visual that does not require a bitmap is shown immediately.
        null,
        is AlneMexWallpaperVisualPresentation.ProfileAvatarEmoji -> AlneMexWallpaperPresentationTransition(
            visible = desired,
        )
        is AlneMexWallpaperVisualPresentation.BitmapBacked -> {
            // An emoji or empty current visual gives a null path, so any new image path needs a
            // decode.
            val currentPath = (current?.visual as? AlneMexWallpaperVisualPresentation.BitmapBacked)
                ?.imagePath
            if (currentPath == visual.imagePath) {
                // Same path: settings may change, but no second decode is needed.
                AlneMexWallpaperPresentationTransition(visible = desired)
            } else {
                // The prior wallpaper (or nothing) remains visible and its bitmap is
                // kept by the holder until this new bitmap is ready.
                AlneMexWallpaperPresentationTransition(
                    visible = current ?: desired.copy(visual = null),
                    decode = desired,
                )
            }
        }
    }

/**
 * Any difference between the finished target and the current desired presentation, including skin
 * or settings, rejects the result.
 */
internal fun alneMexWallpaperDecodeMayPublish(
    completed: AlneMexWallpaperPresentation,
    currentDesired: AlneMexWallpaperPresentation,
): Boolean {
    // A completed decode is discarded unless it is still the current target. A later
    // path, clear, emoji, or visual-kind change wins.
    return completed == currentDesired && completed.visual is AlneMexWallpaperVisualPresentation.BitmapBacked
}

/**
 * Priority is a custom image whose preferences sanitize to a value, then a non-blank avatar image
 * path, then a non-blank avatar emoji, and otherwise the skin alone.
 */
private fun alneMexWallpaperPresentation(
    skin: ChatWallpaperSkin,
    customImage: ContactChatWallpaperImagePreferences?,
    profileAvatar: AlneMexProfileAvatarWallpaperLayer?
): AlneMexWallpaperPresentation {
    // A custom conversation image takes precedence. One whose settings do not
    // sanitize falls through to the avatar-derived wallpaper.
    customImage?.sanitized()?.let { settings ->
        return AlneMexWallpaperPresentation(
            skin = skin,
            visual = AlneMexWallpaperVisualPresentation.CustomImage(settings)
        )
    }
    // This is null only when profileAvatar is null, and the two branches below run only with a
    // non-null profileAvatar, so their requireNotNull calls just narrow the type.
    val avatarSettings = profileAvatar?.settings?.sanitized()
    // Trimming first means a whitespace-only path counts as absent and falls through to the emoji
    // check.
    profileAvatar?.imagePath?.trim()?.ifEmpty { null }?.let { imagePath ->
        return AlneMexWallpaperPresentation(
            skin = skin,
            visual = AlneMexWallpaperVisualPresentation.ProfileAvatarImage(
                imagePath = imagePath,
                settings = requireNotNull(avatarSettings)
            )
        )
    }
    profileAvatar?.emoji?.trim()?.ifEmpty { null }?.let { emoji ->
        return AlneMexWallpaperPresentation(
            skin = skin,
            visual = AlneMexWallpaperVisualPresentation.ProfileAvatarEmoji(
                emoji = emoji,
                settings = requireNotNull(avatarSettings)
            )
        )
    }
    return AlneMexWallpaperPresentation(skin = skin)
}

/**
 * Builds what is actually drawn. If path A is committed with its bitmap and the visible
 * presentation is path A with a new zoom, the bitmap is reused with the new zoom. If the visible
 * path is B, the visual is dropped until B's bitmap is committed.
 */
private fun alneMexRenderableWallpaperPresentation(
    retained: AlneMexRenderedWallpaperPresentation?,
    visible: AlneMexWallpaperPresentation
): AlneMexRenderedWallpaperPresentation {
    val imagePath = when (val visual = visible.visual) {
        null,
        is AlneMexWallpaperVisualPresentation.ProfileAvatarEmoji -> {
            return AlneMexRenderedWallpaperPresentation(presentation = visible)
        }
        is AlneMexWallpaperVisualPresentation.BitmapBacked -> visual.imagePath
    }
    val retainedPath = (retained?.presentation?.visual as? AlneMexWallpaperVisualPresentation.BitmapBacked)
        ?.imagePath
    val bitmap = retained?.bitmap?.takeIf { retainedPath == imagePath }
    return if (bitmap != null) {
        // Reuse the decoded reference only for the same on-disk source. The
        // size/offset/rotation/dimming of the newly visible presentation still apply.
        AlneMexRenderedWallpaperPresentation(presentation = visible, bitmap = bitmap)
    } else {
        // Without a matching bitmap the visual is dropped, leaving only the skin
        // layer, or the flat surface when the skin selection is None.
        AlneMexRenderedWallpaperPresentation(presentation = visible.copy(visual = null))
    }
}

/**
 * Returns null for a missing or unreadable file, an unreadable header or a failed decode. On
 * cancellation it rethrows after recycling any bitmap already made.
 */
private suspend fun decodeLocalWallpaperBitmap(path: String): Bitmap? {
    var decodedBitmap: Bitmap? = null
    try {
        // Decodes run one at a time on the IO dispatcher behind the process-wide mutex.
        withContext(Dispatchers.IO) {
            alneMexWallpaperBitmapDecodeMutex.withLock {
                decodedBitmap = try {
                    // Leaving withContext here skips the assignment, so decodedBitmap stays null;
                    // withLock still releases the mutex.
                    val file = File(path).takeIf { it.isFile && it.canRead() } ?: return@withContext
                    // The first pass reads only the image header to fill outWidth and outHeight;
                    // no pixels are allocated.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeFile(file.absolutePath, bounds)
                    // BitmapFactory leaves these non-positive when the header cannot be read, so
                    // the full decode is skipped.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext
                    val options = BitmapFactory.Options().apply {
                        // A 4000x3000 file gets a sample size of 2 and decodes to 2000x1500.
                        inSampleSize = alneMexWallpaperBitmapSampleSize(bounds.outWidth, bounds.outHeight)
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    // Returns null when the data cannot be decoded, and that null becomes the
                    // result.
                    BitmapFactory.decodeFile(file.absolutePath, options)
                } catch (exception: Exception) {
                    // Undecodable files yield no bitmap; cancellation still propagates.
                    if (exception is CancellationException) throw exception else null
                }
            }
        }
    } catch (cancellation: CancellationException) {
        // A bitmap decoded before cancellation is recycled rather than leaked.
        decodedBitmap?.takeIf { !it.isRecycled }?.recycle()
        throw cancellation
    }
    return decodedBitmap
}

/**
 * The None skin has no drawable and draws nothing. Any other skin draws its image at 6% opacity,
 * cropped to fill, under a black gradient of 18% at the top, 4% in the middle and 22% at the
 * bottom.
 */
@Composable
private fun ChatWallpaperSkinLayer(skin: ChatWallpaperSkin) {
    val source = alneMexWallpaperDrawableRes(skin) ?: return
    Image(
        painter = painterResource(source),
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        alpha = 0.06f
    )
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                colors = listOf(
                    Color.Black.copy(alpha = 0.18f),
                    Color.Black.copy(alpha = 0.04f),
                    Color.Black.copy(alpha = 0.22f)
                )
            )
        )
    )
}

/**
 * Fills the chat with the image, cropped, then zoomed, rotated and shifted in a graphics layer and
 * clipped to the chat bounds. The shift is up to 28% of the chat size each way. For example,
 * offsetX 0.5 on a 400px-wide chat moves the image 0.5 × 400 × 0.28 = 56px right.
 */
@Composable
private fun CustomChatWallpaperImage(
    bitmap: Bitmap,
    settings: ContactChatWallpaperImagePreferences
) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val density = LocalDensity.current
        val chatWidthPx = with(density) { maxWidth.toPx() }
        val chatHeightPx = with(density) { maxHeight.toPx() }
        // Zoom is clamped to 1 through 3, so the image is never smaller than the cropped fill.
        val zoom = settings.zoom.coerceIn(1f, 3f)
        val horizontalShift = settings.offsetX.coerceIn(-1f, 1f) * chatWidthPx * 0.28f
        val verticalShift = settings.offsetY.coerceIn(-1f, 1f) * chatHeightPx * 0.28f
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = zoom
                    scaleY = zoom
                    rotationZ = settings.rotationDegrees.toFloat()
                    translationX = horizontalShift
                    translationY = verticalShift
                },
            contentScale = ContentScale.Crop
        )
        // The dimming overlay is capped at 85% opacity, so the image never turns fully black.
        Box(
            Modifier.fillMaxSize().background(
                Color.Black.copy(alpha = settings.blackOverlayAlpha.coerceIn(0f, 0.85f))
            )
        )
    }
}

/**
 * Crops the bitmap to fill the round frame; the frame supplies size, position and brightness.
 */
@Composable
private fun ProfileAvatarChatWallpaperImage(
    bitmap: Bitmap,
    layer: AlneMexProfileAvatarWallpaperLayer
) {
    ProfileAvatarChatWallpaperFrame(layer = layer) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}

/**
 * Emoji size is 42% of the frame's shorter side, with the dp number reused as sp; a 200dp circle
 * gives an 84sp emoji. requireNotNull holds because this is only called with the emoji taken from
 * an emoji visual.
 */
@Composable
private fun ProfileAvatarChatWallpaperEmoji(layer: AlneMexProfileAvatarWallpaperLayer) {
    ProfileAvatarChatWallpaperFrame(layer = layer) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.White.copy(alpha = 0.05f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = requireNotNull(layer.emoji),
                color = Color.White,
                fontSize = (min(maxWidth.value, maxHeight.value) * 0.42f).sp,
                fontWeight = FontWeight.Normal,
                maxLines = 1,
                style = MaterialTheme.typography.displayLarge
            )
        }
    }
}

/**
 * The diameter is a percentage of the chat width, and the circle is offset from the center by
 * percentages of the chat width and height. For example, a 400dp-wide chat with sizePercent 50 and
 * positionXPercent 10 gives a 200dp circle moved 40dp right.
 */
@Composable
private fun ProfileAvatarChatWallpaperFrame(
    layer: AlneMexProfileAvatarWallpaperLayer,
    content: @Composable () -> Unit
) {
    BoxWithConstraints(Modifier.fillMaxSize().clipToBounds()) {
        val settings = layer.settings.sanitized()
        val diameter = alneMexProfileAvatarWallpaperDiameter(
            chatWidth = maxWidth.value,
            sizePercent = settings.sizePercent
        ).dp
        val horizontalOffset = (maxWidth.value * (settings.positionXPercent / 100f)).dp
        val verticalOffset = (maxHeight.value * (settings.positionYPercent / 100f)).dp
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .offset(x = horizontalOffset, y = verticalOffset)
                .size(diameter)
                .clip(CircleShape)
                .background(Color.Black)
                // The round avatar is drawn without rotation.
                .graphicsLayer { rotationZ = 0f },
            contentAlignment = Alignment.Center
        ) {
            content()
            // The brightness overlay is drawn after the content and inside the circular clip, so
            // it darkens only the disc.
            Box(
                Modifier.fillMaxSize().background(
                    Color.Black.copy(
                        alpha = alneMexProfileAvatarWallpaperBlackOverlayAlpha(
                            settings.brightnessPercent
                        )
                    )
                )
            )
        }
    }
}

/**
 * Size percent is clamped to 25 through 200, so a value of 300 on a 400dp width gives 800dp, and a
 * negative width gives 0.
 */
internal fun alneMexProfileAvatarWallpaperDiameter(
    chatWidth: Float,
    sizePercent: Int
): Float = chatWidth.coerceAtLeast(0f) * (sizePercent.coerceIn(25, 200) / 100f)

/**
 * Brightness 100 gives a transparent overlay, 80 gives 0.2 opacity, and 0 or less gives solid
 * black.
 */
internal fun alneMexProfileAvatarWallpaperBlackOverlayAlpha(
    brightnessPercent: Int
): Float = 1f - (brightnessPercent.coerceIn(0, 100) / 100f)

/**
 * Several skins share one drawable; None maps to null, which makes the skin layer draw nothing.
 */
internal fun alneMexWallpaperDrawableRes(skin: ChatWallpaperSkin): Int? = when (skin) {
    ChatWallpaperSkin.None -> null
    ChatWallpaperSkin.Wallpaper01Large,
    ChatWallpaperSkin.Wallpaper02Large,
    ChatWallpaperSkin.Wallpaper03Large,
    ChatWallpaperSkin.Wallpaper04Large,
    ChatWallpaperSkin.Wallpaper05Large,
    ChatWallpaperSkin.Wallpaper07Large,
    ChatWallpaperSkin.Wallpaper11Large,
    ChatWallpaperSkin.Wallpaper12Large -> R.drawable.kbeamwallpaper09large
    ChatWallpaperSkin.Wallpaper06Large -> R.drawable.kbeamwallpaper06large
    ChatWallpaperSkin.Wallpaper08Large -> R.drawable.kbeamwallpaper08large
    ChatWallpaperSkin.Wallpaper09Large -> R.drawable.kbeamwallpaper09large
    ChatWallpaperSkin.Wallpaper10Large -> R.drawable.kbeamwallpaper10large
}
