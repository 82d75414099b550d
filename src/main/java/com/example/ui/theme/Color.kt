/*
 * Defines top-level Compose Color constants as 0xAARRGGBB values, where the first byte is alpha:
 * navy and slate bases, gold, emerald and crimson accents, and translucent glass surfaces and
 * borders, some of which feed the color schemes in Theme.kt.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val NavyPrimary = Color(0xFF070E18)
val NavySecondary = Color(0xFF0D1B2A)
val NavyCard = Color(0xFF132238)
val NavyBackground = Color(0xFF060D17)

val GoldAccent = Color(0xFFFBBF24)
val GoldContainer = Color(0xFF3B2800)
val AmberDeep = Color(0xFFB45309)

val EmeraldIncrease = Color(0xFF10B981)
val EmeraldDeep = Color(0xFF047857)
val EmeraldLight = Color(0xFF34D399)

val CrimsonDecrease = Color(0xFFEF4444)
val CrimsonDeep = Color(0xFFB91C1C)

val SapphirePrimaryLight = Color(0xFF0369A1)
val SapphireContainerLight = Color(0xFFE0F2FE)

val SlateTitleLight = Color(0xFF0F172A)
val SlateSubtitleLight = Color(0xFF475569)

val CardBorderLight = Color(0xFFE2E8F0)

val TextWhite = Color(0xFFF8FAFC)
val TextMuted = Color(0xFF94A3B8)

// --- Liquid Glassmorphism Utility Colors ---
val GlassDarkSurface = Color(0xCC0D1B2A) // Translucent Midnight Navy (~80% opacity)
val GlassDarkSurfaceElevated = Color(0xE6132238)
/**
 * Alpha 0x40 is 64/255, about 25% opacity white; the subtle variant's 0x1A is about 10%, so both
 * tint whatever lies beneath.
 */
val GlassDarkBorder = Color(0x40FFFFFF)
val GlassDarkBorderSubtle = Color(0x1AFFFFFF)

val GlassLightSurface = Color(0xF5FFFFFF) // Translucent white surface (~96% opacity)
val GlassLightSurfaceElevated = Color(0xFAFFFFFF) 
/**
 * Unlike the light glass surfaces, these borders use alpha 0xFF and are fully opaque; this value
 * matches CardBorderLight.
 */
val GlassLightBorder = Color(0xFFE2E8F0) // Solid high-clarity border
val GlassLightBorderSubtle = Color(0xFFCBD5E1)

// Liquid Accent Colors
val LiquidCyan = Color(0xFF06B6D4)
val LiquidBlue = Color(0xFF3B82F6)
val LiquidAmber = Color(0xFFF59E0B)
val LiquidPurple = Color(0xFF8B5CF6)
val LiquidEmerald = Color(0xFF10B981)
