/*
 * Defines brand colours and three composable icons drawn at a caller-chosen Dp size. The WhatsApp
 * logo switches between two local drawables, the message badge paints a chat bubble with Canvas
 * inside a gradient circle, and the app logo places a full-logo image on a white rounded square.
 * They share no state: only the top-level colours are shared, and MessageBlue is the badge's
 * default container colour.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.example.R

// WhatsApp and message brand colours
val WhatsAppGreen = Color(0xFF25D366)
val WhatsAppDarkGreen = Color(0xFF128C7E)
val WhatsAppDeepGreen = Color(0xFF075E54)
val WhatsAppLightGreen = Color(0xFFDCF8C6)
val MessageBlue = Color(0xFF0284C7)
val MessageNavy = Color(0xFF0F172A)

/**
 * WhatsApp logo from the local drawable.
 * Shows the full-colour logo (showBackground = true)
 * or the white flat version, tinted with [tint] if given (showBackground = false).
 */
@Composable
fun WhatsAppLogo(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    showBackground: Boolean = true,
    tint: Color? = null
) {
    Box(
        modifier = modifier
            .size(size),
        contentAlignment = Alignment.Center
    ) {
        // With showBackground true, the tint argument is ignored and Color.Unspecified keeps the
        // drawable's own colours; otherwise the white drawable is tinted with tint, or plain white
        // when tint is null.
        if (showBackground) {
            Icon(
                painter = painterResource(id = R.drawable.ic_whatsapp),
                contentDescription = "WhatsApp",
                modifier = Modifier.fillMaxSize(),
                tint = Color.Unspecified
            )
        } else {
            Icon(
                painter = painterResource(id = R.drawable.ic_whatsapp_white),
                contentDescription = "WhatsApp",
                modifier = Modifier.fillMaxSize(),
                tint = tint ?: Color.White
            )
        }
    }
}

/**
 * Circular badge with a white chat bubble on a gradient of [containerColor].
 */
@Composable
fun MessageIconBadge(
    modifier: Modifier = Modifier,
    size: Dp = 24.dp,
    containerColor: Color = MessageBlue
) {
    // Shadow comes before clip so the shadow is drawn outside the circle rather than cut off, and
    // clip comes before background so the gradient fills only the circle. The gradient runs from
    // containerColor to the same colour at 85% alpha.
    Box(
        modifier = modifier
            .size(size)
            .shadow(elevation = 2.dp, shape = CircleShape)
            .clip(CircleShape)
            .background(
                brush = Brush.linearGradient(
                    colors = listOf(
                        containerColor,
                        containerColor.copy(alpha = 0.85f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The canvas takes 55% of the badge in each direction and is centred by the Box, so a
        // 24.dp badge gets a 13.2.dp drawing area.
        Canvas(modifier = Modifier.fillMaxSize(0.55f)) {
            // this.size is the DrawScope size in pixels; the explicit receiver keeps it apart from
            // the composable's Dp parameter of the same name.
            val w = this.size.width
            val h = this.size.height
            
            // Draw a white chat bubble
            drawRoundRect(
                color = Color.White,
                topLeft = Offset(0f, 0f),
                size = Size(w, h * 0.82f), // Reserve space for tail
                cornerRadius = CornerRadius(w * 0.25f, h * 0.25f)
            )
            
            // Draw chat tail at the bottom-left corner
            val path = Path().apply {
                // The tail triangle starts just above the bubble's bottom edge at 0.82h, so it
                // overlaps the bubble with no gap. It then runs to a point near the bottom-left
                // corner and back to the bubble edge.
                moveTo(w * 0.22f, h * 0.80f)
                lineTo(w * 0.08f, h * 1.0f)
                lineTo(w * 0.42f, h * 0.82f)
                close()
            }
            drawPath(path = path, color = Color.White, style = Fill)
            
            // Draw two text lines inside the bubble in the container colour
            drawLine(
                color = containerColor,
                start = Offset(w * 0.25f, h * 0.32f),
                end = Offset(w * 0.75f, h * 0.32f),
                strokeWidth = h * 0.1f,
                cap = StrokeCap.Round
            )
            // The second line is lower and shorter than the first, ending at 0.60w instead of
            // 0.75w. Round caps extend each end by half the stroke, so with h = 40px the 4px
            // stroke adds 2px at each end.
            drawLine(
                color = containerColor,
                start = Offset(w * 0.25f, h * 0.54f),
                end = Offset(w * 0.60f, h * 0.54f),
                strokeWidth = h * 0.1f,
                cap = StrokeCap.Round
            )
        }
    }
}

/**
 * Logo for "TasaYa Venezuela" on a white rounded square, using the local full logo asset.
 */
@Composable
fun TasaYaAppLogo(
    modifier: Modifier = Modifier,
    size: Dp = 40.dp
) {
    // The corner radius is 22% of the size, for example 8.8.dp at the default 40.dp. Shadow and
    // clip use the same shape so their outlines match.
    Box(
        modifier = modifier
            .size(size)
            .shadow(
                elevation = 2.dp,
                shape = RoundedCornerShape(size * 0.22f)
            )
            .clip(RoundedCornerShape(size * 0.22f))
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        // The default ContentScale.Fit keeps the logo's aspect ratio inside the square.
        Image(
            painter = painterResource(id = R.drawable.ic_logo_full),
            contentDescription = "TasaYa Venezuela Logo",
            modifier = Modifier.fillMaxSize()
        )
    }
}
