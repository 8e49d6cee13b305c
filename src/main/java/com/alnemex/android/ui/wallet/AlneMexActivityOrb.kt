/*
 * Draws a branded loading screen: a logo above a spinning orb, with optional content under the
 * orb. A custom layout measures the logo and a column holding the orb and content, then takes
 * their positions from AlneMexStartupBrandPlacementPolicy.calculate. The orb has two paths. One
 * draws a rotating arc on a Compose Canvas driven by an infinite transition. The other hosts an
 * Android drawable in an ImageView and starts it if it is Animatable.
 */
package com.alnemex.android.ui.wallet

import android.graphics.drawable.Animatable
import android.widget.ImageView
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.alnemex.android.R
import com.alnemex.android.ui.theme.AlneMexMintGlow

/**
 * Lays out exactly two children, the logo and a column, so the check in the measure policy holds.
 * The spacing parameter sets only the gap between the orb and content inside the column; the gap
 * between the logo and the column is always 14dp.
 */
@Composable
internal fun AlneMexBrandedActivityIndicator(
    modifier: Modifier = Modifier,
    logoSize: Dp = 88.dp,
    orbSize: Dp = 42.dp,
    useRenderThread: Boolean = false,
    spacing: Dp = 14.dp,
    content: @Composable (() -> Unit)? = null,
) {
    Layout(
        modifier = modifier.fillMaxSize(),
        content = {
            Image(
                painter = painterResource(R.drawable.alnemex_brand_logo),
                contentDescription = null,
                modifier = Modifier.size(logoSize),
                contentScale = ContentScale.Fit,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(spacing),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AlneMexActivityOrb(
                    modifier = Modifier.size(orbSize),
                    glowColor = AlneMexMintGlow,
                    strokeWidth = 3.dp,
                    iconSize = 14.dp,
                    useRenderThread = useRenderThread,
                )
                // Content goes inside the column rather than as a third layout child, because any
                // extra child would fail the two-measurable check.
                content?.invoke()
            }
        },
        measurePolicy = { measurables, constraints ->
            check(measurables.size == 2)
            val measuredConstraints = constraints.copy(minWidth = 0, minHeight = 0)
            val logo = measurables[0].measure(measuredConstraints)
            val lowerContent = measurables[1].measure(measuredConstraints)
            // Fixed gap between the logo and the lower content, independent of the column spacing
            val spacingPx = 14.dp.roundToPx()
            val width = if (constraints.hasBoundedWidth) {
                // With a bounded width the layout fills the available width and leaves horizontal
                // placement to the policy.
                constraints.maxWidth
            } else {
                // With an unbounded width the layout wraps the wider child. With the defaults and
                // no content, the 88dp logo is wider than the 42dp orb column, so the logo's width
                // is used.
                maxOf(logo.width, lowerContent.width)
            }
            val height = if (constraints.hasBoundedHeight) {
                constraints.maxHeight
            } else {
                // With an unbounded height the layout stacks the children with the gap. With the
                // defaults and no content, 88dp + 14dp + 42dp gives 144dp, converted to pixels.
                logo.height + spacingPx + lowerContent.height
            }
            val placement = AlneMexStartupBrandPlacementPolicy.calculate(
                viewportWidth = width,
                viewportHeight = height,
                logoWidth = logo.width,
                logoHeight = logo.height,
                lowerContentWidth = lowerContent.width,
                logoToLowerGap = spacingPx,
            )

            layout(width, height) {
                // placeRelative mirrors the x offsets in right-to-left layouts.
                logo.placeRelative(placement.logoLeft, placement.logoTop)
                lowerContent.placeRelative(placement.lowerContentLeft, placement.lowerContentTop)
            }
        },
    )
}

@Composable
internal fun AlneMexActivityOrb(
    modifier: Modifier = Modifier,
    glowColor: Color = AlneMexMintGlow,
    trackColor: Color = Color.White.copy(alpha = 0.14f),
    strokeWidth: Dp = 3.dp,
    iconSize: Dp = 14.dp,
    useRenderThread: Boolean = false,
) {
    // Semantics are cleared so accessibility services skip the whole orb, the icon included.
    Box(modifier = modifier.clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        if (useRenderThread) {
            RenderThreadResilientActivityArc(Modifier.matchParentSize())
        } else {
            val transition = rememberInfiniteTransition(label = "alnemexActivityOrb")
            // Rotation climbs linearly from 0 to 360 over each 720 ms cycle, then restarts, so the
            // arc makes one full turn per cycle.
            val rotation by transition.animateFloat(
                initialValue = 0f,
                targetValue = 360f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = ACTIVITY_ORB_ROTATION_DURATION_MILLIS, easing = LinearEasing),
                ),
                label = "alnemexActivityOrbRotation",
            )
            Canvas(Modifier.matchParentSize()) {
                val relativeWidthPx = strokeWidth.toPx()
                // The stroke is centred on the path, so the stroke width is taken off the diameter
                // to keep it inside the canvas. A 42dp box with a 3dp stroke gives a 39dp
                // diameter, and the stroke then reaches exactly 42dp. The coercion stops the
                // diameter going negative when the box is thinner than the stroke.
                val diameter = (minOf(size.width, size.height) - relativeWidthPx).coerceAtLeast(0f)
                val arcTopLeft = Offset(
                    x = (size.width - diameter) / 2f,
                    y = (size.height - diameter) / 2f,
                )
                val arcSize = Size(diameter, diameter)
                // The circle uses the canvas centre by default, which matches the arc's centred
                // bounds.
                drawCircle(
                    color = trackColor,
                    radius = diameter / 2f,
                    style = Stroke(width = relativeWidthPx),
                )
                drawArc(
                    color = glowColor,
                    startAngle = rotation - 90f,
                    sweepAngle = ACTIVITY_ORB_SWEEP_DEGREES,
                    useCenter = false,
                    topLeft = arcTopLeft,
                    size = arcSize,
                    style = Stroke(width = relativeWidthPx, cap = StrokeCap.Round),
                )
            }
        }
        Icon(
            imageVector = Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = Color.White.copy(alpha = 0.94f),
        )
    }
}

@Composable
private fun RenderThreadResilientActivityArc(modifier: Modifier) {
    val context = LocalContext.current
    val drawable = remember(context) {
        // mutate gives this drawable its own state, so animating it does not change other users of
        // the same resource. requireNotNull throws if the resource cannot be loaded.
        requireNotNull(context.getDrawable(R.drawable.alnemex_activity_orb_renderthread)).mutate()
    }

    // Starts the animation on entering composition and stops it on leaving or when a new drawable
    // replaces this one. A drawable that is not Animatable is shown as a still image.
    DisposableEffect(drawable) {
        (drawable as? Animatable)?.start()
        onDispose { (drawable as? Animatable)?.stop() }
    }

    AndroidView(
        modifier = modifier,
        factory = { viewContext ->
            ImageView(viewContext).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageDrawable(drawable)
            }
        },
        update = { view ->
            if (view.drawable !== drawable) {
                view.setImageDrawable(drawable)
            }
            (drawable as? Animatable)?.let { animatable ->
                if (!animatable.isRunning) animatable.start()
            }
        },
    )
}

private const val ACTIVITY_ORB_ROTATION_DURATION_MILLIS = 720
/**
 * The arc sweeps 72 degrees, one fifth of the ring.
 */
private const val ACTIVITY_ORB_SWEEP_DEGREES = 72f
