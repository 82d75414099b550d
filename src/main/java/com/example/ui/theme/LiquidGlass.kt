/*
 * Gives Compose surfaces a translucent glass look and supplies an animated glowing backdrop for
 * screens. The liquidGlass modifier chains a shadow, a clip, a background whose alpha comes from
 * backgroundAlpha, and a diagonal gradient border, choosing colors by isDark. LiquidGlassCard and
 * LiquidGlassPill wrap content in a Box with that modifier; the pill derives tint, alpha and
 * elevation from isActive. LiquidAmbientBackground drives two looping float values and feeds both
 * into the centers of four radial glows painted over a vertical gradient behind its content. The
 * shadow is applied before the clip so the clip does not cut the shadow off.
 */
package com.example.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// =============================================================================
// 🚀 LIQUID GLASS COMPONENT LIBRARY - 流动玻璃 UI 核心部件
// =============================================================================

/**
 * 🖌️ 流动玻璃面板修饰符
 * 采用半透明投影、裁剪、按 backgroundAlpha 透明的背景与带有色彩梯度的描边
 *
 * @param shape 面板形状 (圆角大小决定液态感)
 * @param isDark 是否处于深色沉浸模式
 * @param glowTint 可选的描边发光色倾向
 * @param backgroundAlpha 背景不透明度
 * @param elevation 面板投影深度
 * @param borderWidth 描边宽度
 */
fun Modifier.liquidGlass(
    shape: Shape = RoundedCornerShape(20.dp),
    isDark: Boolean = true,
    glowTint: Color? = null,
    backgroundAlpha: Float = 1f,
    elevation: Dp = 3.dp,
    borderWidth: Dp = 1.dp
): Modifier = this
    .shadow(
        elevation = elevation,
        shape = shape,
        ambientColor = if (isDark) Color(0x80000000) else Color(0x0D0F172A),
        spotColor = if (isDark) Color(0x60000000) else Color(0x140F172A)
    )
    .clip(shape)
    .background(
        (if (isDark) Color(0xFF0F1B2D)
        else Color.White).copy(alpha = backgroundAlpha)
    )
    .border(
        width = borderWidth,
        brush = Brush.linearGradient(
            colors = if (isDark) listOf(
                (glowTint ?: Color(0xFF38BDF8)).copy(alpha = 0.35f),
                Color(0xFF1E2F48),
                Color(0xFF152236),
                (glowTint ?: Color(0xFF38BDF8)).copy(alpha = 0.15f)
            ) else listOf(
                (glowTint ?: Color(0xFF0284C7)).copy(alpha = 0.25f),
                Color(0xFFE2E8F0),
                Color(0xFFF1F5F9),
                Color(0xFFE2E8F0)
            ),
            start = Offset(0f, 0f),
            end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
        ),
        shape = shape
    )

/**
 * 🎨 动态绘制绚丽奇幻的移动 Aurora (极光背景) 
 * 包含渐变底色和缓慢漂移的光晕
 */
@Composable
fun LiquidAmbientBackground(
    modifier: Modifier = Modifier,
    isDark: Boolean = isSystemInDarkTheme(),
    content: @Composable BoxScope.() -> Unit
) {
    // 生成光晕位移动画
    val infiniteTransition = rememberInfiniteTransition(label = "liquid_ambient")
    // Sweeps linearly from -0.08 to 0.08 over 7000 ms, then back, so one full cycle takes 14 s;
    // the value is a fraction of width or height added to glow centers.
    val orb1Offset by infiniteTransition.animateFloat(
        initialValue = -0.08f,
        targetValue = 0.08f,
        animationSpec = infiniteRepeatable(tween(7000, easing = LinearEasing), RepeatMode.Reverse),
        label = "orb1"
    )
    // Starts at the opposite sign with a wider range and a 9000 ms leg, so the two offsets drift
    // out of step and the glows never move in lockstep.
    val orb2Offset by infiniteTransition.animateFloat(
        initialValue = 0.12f,
        targetValue = -0.12f,
        animationSpec = infiniteRepeatable(tween(9000, easing = LinearEasing), RepeatMode.Reverse),
        label = "orb2"
    )

    // The animated values are read only inside drawBehind, so each animation frame should
    // invalidate drawing rather than recomposing this Box.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(if (isDark) NavyBackground else Color(0xFFF4F6F9))
            .drawBehind {
                // Every glow radius scales with width alone, so the glows stay circular and
                // width-sized on tall screens. Example with w = 1000, h = 2000, orb1Offset = 0.08,
                // orb2Offset = -0.12: the first glow centers at (930, 120) with radius 650.
                val w = size.width
                val h = size.height

                // 1. 底层渐变 (Linear Gradient)
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = if (isDark) {
                            listOf(Color(0xFF091424), Color(0xFF060D17), Color(0xFF04080F))
                        } else {
                            listOf(Color(0xFFF8FAFC), Color(0xFFF1F5F9), Color(0xFFE2E8F0))
                        }
                    )
                )

                // 2. 琥珀色光晕 1 (Radial Gradient)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = if (isDark) {
                            // The brush center and radius repeat the circle's own, so the fade
                            // reaches Transparent exactly at the circle's edge; changing one
                            // without the other leaves a hard edge or an off-center fade.
                            listOf(Color(0x38F59E0B), Color(0x1AD97706), Color.Transparent)
                        } else {
                            listOf(Color(0x28FBBF24), Color(0x10F59E0B), Color.Transparent)
                        },
                        center = Offset(w * (0.85f + orb1Offset), h * (0.12f + orb2Offset * 0.5f)),
                        radius = w * 0.65f
                    ),
                    radius = w * 0.65f,
                    center = Offset(w * (0.85f + orb1Offset), h * (0.12f + orb2Offset * 0.5f))
                )

                // 3. 青蓝色光晕 2 (Radial Gradient)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = if (isDark) {
                            // Subtracting orb2Offset moves this glow against the first; at
                            // orb2Offset = 0.12 its center x is -0.02 w, just past the left edge.
                            listOf(Color(0x3006B6D4), Color(0x140284C7), Color.Transparent)
                        } else {
                            listOf(Color(0x2238BDF8), Color(0x0E0284C7), Color.Transparent)
                        },
                        center = Offset(w * (0.1f - orb2Offset), h * (0.38f + orb1Offset * 0.6f)),
                        radius = w * 0.7f
                    ),
                    radius = w * 0.7f,
                    center = Offset(w * (0.1f - orb2Offset), h * (0.38f + orb1Offset * 0.6f))
                )

                // 4. 翠绿光晕 3 (Radial Gradient)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = if (isDark) {
                            // The x factor spans 0.804 to 0.996 of width, and y moves opposite to
                            // orb1Offset, between 0.67 and 0.83 of height.
                            listOf(Color(0x2E10B981), Color(0x10059669), Color.Transparent)
                        } else {
                            listOf(Color(0x2034D399), Color(0x0C10B981), Color.Transparent)
                        },
                        center = Offset(w * (0.9f + orb2Offset * 0.8f), h * (0.75f - orb1Offset)),
                        radius = w * 0.6f
                    ),
                    radius = w * 0.6f,
                    center = Offset(w * (0.9f + orb2Offset * 0.8f), h * (0.75f - orb1Offset))
                )

                // 5. 靛蓝光晕 4 (Radial Gradient)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = if (isDark) {
                            // Halving orb2Offset keeps the y center between 0.84 and 0.96 of
                            // height, near the bottom edge.
                            listOf(Color(0x2B6366F1), Color(0x104F46E5), Color.Transparent)
                        } else {
                            listOf(Color(0x18818CF8), Color(0x086366F1), Color.Transparent)
                        },
                        center = Offset(w * (0.2f + orb1Offset), h * (0.9f + orb2Offset * 0.5f)),
                        radius = w * 0.55f
                    ),
                    radius = w * 0.55f,
                    center = Offset(w * (0.2f + orb1Offset), h * (0.9f + orb2Offset * 0.5f))
                )
            }
    ) {
        // Content is drawn after the drawBehind layers, so it always sits on top of the gradient
        // and glows.
        content()
    }
}

/**
 * 🪁 液态玻璃容器卡
 */
@Composable
fun LiquidGlassCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    isDark: Boolean = isSystemInDarkTheme(),
    glowTint: Color? = null,
    backgroundAlpha: Float = if (isDark) 0.65f else 0.85f,
    elevation: Dp = 3.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // Only five arguments are passed on, so the border keeps liquidGlass's default width of 1.dp.
    Box(
        modifier = modifier.liquidGlass(shape, isDark, glowTint, backgroundAlpha, elevation)
    ) {
        // The content runs in the Box's scope, so it can use BoxScope alignment inside the clipped
        // glass shape.
        content()
    }
}

/**
 * ♻️ 磨砂胶囊变体 - 激活时使用强调色描边并加深投影
 */
@Composable
fun LiquidGlassPill(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
    isDark: Boolean = isSystemInDarkTheme(),
    isActive: Boolean = false,
    activeTint: Color = MaterialTheme.colorScheme.primary,
    content: @Composable BoxScope.() -> Unit
) {
    // A null tint when inactive makes liquidGlass fall back to its own default border tint for the
    // current mode.
    val glowTint = if (isActive) activeTint else null
    // An active pill is more opaque than an inactive one in both modes: 0.85 versus 0.45 when
    // dark, 0.95 versus 0.65 when light.
    val baseAlpha = if (isDark) {
        if (isActive) 0.85f else 0.45f
    } else {
        if (isActive) 0.95f else 0.65f
    }
    // The active pill's elevation of 3.dp matches the card default; the inactive pill sits flatter
    // at 1.dp.
    val elevation = if (isActive) 3.dp else 1.dp

    // The card and the pill differ only in these derived values and the default corner radius;
    // both draw through the same modifier.
    Box(
        modifier = modifier.liquidGlass(shape, isDark, glowTint, baseAlpha, elevation)
    ) {
        content()
    }
}
