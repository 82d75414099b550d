/*
 * Draws the app's top header as a frosted pill. The pill holds a menu button and the brand block
 * on the left, and a group of round action buttons on the right. HeaderBar changes no state
 * itself. It turns themeMode into a dark or light flag that picks every tint and icon, and it
 * reports each tap through a callback. The settings and refresh buttons appear only when their
 * callbacks are non-null. A looping rotation is read only while isRefreshing is true.
 */
package com.example.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.ThemeMode
import com.example.ui.theme.liquidGlass

/**
 * onToggleTheme and onMenuClicked are required, so the theme toggle and menu buttons are always
 * shown. Passing null for onRefreshClicked or onSettingsClicked hides that button, so the right
 * side shows one to three buttons. Tapping the toggle does not change themeMode here; the caller
 * must pass the new value back in.
 */
@Composable
fun HeaderBar(
    isRefreshing: Boolean = false,
    themeMode: ThemeMode = ThemeMode.SYSTEM,
    onToggleTheme: () -> Unit,
    onMenuClicked: () -> Unit,
    onRefreshClicked: (() -> Unit)? = null,
    onSettingsClicked: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The transition is created on every composition, whether or not a refresh is running, so the
    // angle keeps advancing while idle. Only the refresh icon's modifier reads it, and only when
    // isRefreshing is true.
    val infiniteTransition = rememberInfiniteTransition(label = "refresh_rotation")
    // The angle goes from 0 to 360 over 800 ms with linear easing, which is a steady 450 degrees
    // per second; at 400 ms it is 180. infiniteRepeatable restarts by default, and 360 and 0 draw
    // the same angle, so the loop shows no jump.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 800, easing = LinearEasing)
        ),
        label = "rotation"
    )

    // DARK and LIGHT override the device setting, and SYSTEM reads isSystemInDarkTheme during
    // composition, so a system theme change recomposes the header. The resulting flag drives every
    // colour, icon and description choice below.
    val isDark = when (themeMode) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }

    // ── Single floating liquid glass pill ──
    val pillShape = RoundedCornerShape(bottomStart = 24.dp, bottomEnd = 24.dp)
    // The outer pill's glow tint is an opaque dark colour in dark mode and plain white in light
    // mode; it is passed to liquidGlass as glowTint.
    val pillTint = if (isDark) Color(0xFF1E293B) else Color.White

    // The caller's modifier is applied before fillMaxWidth and the glass effect. Only the bottom
    // corners are rounded (24 dp), so the pill hangs from the top edge. Light mode uses a more
    // opaque background (0.88) than dark mode (0.75).
    Box(
        modifier = modifier
            .fillMaxWidth()
            .liquidGlass(
                shape        = pillShape,
                isDark       = isDark,
                glowTint     = pillTint,
                backgroundAlpha = if (isDark) 0.75f else 0.88f,
                elevation    = 6.dp
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // statusBarsPadding sits on this inner Column, not on the Box. The glass background
        // therefore extends up behind the status bar, while the buttons and text start below it,
        // plus 10 dp vertical and 14 dp horizontal padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            // ── Row with brand on left, actions on right ──
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // ── Left side: Menu Hamburger & Logo ──
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Premium Hamburger Menu Trigger Button
                    IconButton(
                        onClick = onMenuClicked,
                        modifier = Modifier
                            .size(38.dp)
                            .testTag("menu_hamburger_button")
                    ) {
                        // The glass circle is 34 dp inside a 38 dp IconButton, so the touch area
                        // is a little larger than the visible circle. This circle has no glowTint
                        // argument, unlike the action buttons.
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .liquidGlass(
                                    shape        = CircleShape,
                                    isDark       = isDark,
                                    backgroundAlpha = 0.5f,
                                    elevation    = 2.dp
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon is tinted with onSurface, so its contrast follows the
                            // active MaterialTheme rather than the local isDark flag.
                            Icon(
                                imageVector = Icons.Default.Menu,
                                contentDescription = "Abrir Menú de Opciones",
                                modifier = Modifier.size(20.dp),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }

                    // The 4 dp gap before the logo is narrower than the 8 dp gap after it, which
                    // pulls the logo closer to the menu button than to the brand text.
                    Spacer(modifier = Modifier.width(4.dp))

                    // Brand Logic Integration
                    TasaYaAppLogo(size = 36.dp)
                    // In a Row, weighted children are measured after unweighted ones, so with
                    // weight(1f, fill = false) the action buttons get their width first. The left
                    // group then shrinks into what is left without stretching past its content.
                    Spacer(modifier = Modifier.width(8.dp))
                    // The brand block has two lines: the name and flag on top, and a dot with a
                    // caption below.
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // maxLines = 1 keeps the name on one line when the left group has to
                            // shrink.
                            Text(
                                text = "TasaYa",
                                style = MaterialTheme.typography.titleMedium.copy(
                                    fontWeight = FontWeight.Black,
                                    fontSize = 17.sp,
                                    letterSpacing = 0.2.sp
                                ),
                                color = MaterialTheme.colorScheme.onSurface,
                                maxLines = 1
                            )
                            // A 4 dp gap separates the name from the flag.
                            Spacer(modifier = Modifier.width(4.dp))
                            // The flag is set at 12 sp, smaller than the 17 sp name beside it.
                            Text(text = "🇻🇪", fontSize = 12.sp)
                        }
                        // The caption row starts from the left edge, under the name.
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start
                        ) {
                            // The 6 dp dot is clipped to a circle and filled with a fixed colour.
                            // Nothing here ties it to isRefreshing or to any data.
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(Color(0xFF10B981))
                            )
                            // A 4 dp gap separates the dot from the caption text.
                            Spacer(modifier = Modifier.width(4.dp))
                            // The caption is tinted with the theme's primary colour and limited to
                            // one line.
                            Text(
                                text = "BCV & P2P",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 10.sp
                                ),
                                color = MaterialTheme.colorScheme.primary,
                                maxLines = 1
                            )
                        }
                    }
                }

                // ── Right side: Triple actions ──
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. Settings (Ajustes) Button
                    if (onSettingsClicked != null) {
                        // This button is composed only when a settings callback was given, so
                        // smart casting lets it be passed straight to onClick.
                        IconButton(
                            onClick = onSettingsClicked,
                            modifier = Modifier
                                .size(38.dp)
                                .testTag("header_settings_button")
                        ) {
                            // The glow tint follows the theme's primary colour, while the icon
                            // uses onSurface.
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .liquidGlass(
                                        shape        = CircleShape,
                                        isDark       = isDark,
                                        glowTint     = MaterialTheme.colorScheme.primary,
                                        backgroundAlpha = 0.6f,
                                        elevation    = 2.dp
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // The icon is 19 dp inside a 36 dp circle.
                                Icon(
                                    imageVector = Icons.Default.Settings,
                                    contentDescription = "Ajustes y Preferencias",
                                    modifier = Modifier.size(19.dp),
                                    tint = MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }

                    // 2. Theme Toggle (Modo Oscuro / Modo Claro) Button
                    IconButton(
                        onClick = onToggleTheme,
                        modifier = Modifier
                            .size(38.dp)
                            .testTag("theme_toggle_button")
                    ) {
                        // The glow colour swaps with isDark: one colour in dark mode, another in
                        // light mode.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .liquidGlass(
                                    shape        = CircleShape,
                                    isDark       = isDark,
                                    glowTint     = if (isDark) Color(0xFFFBBF24) else Color(0xFF0284C7),
                                    backgroundAlpha = 0.6f,
                                    elevation    = 2.dp
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon and description show the mode a tap would switch to, not
                            // the current one. In dark mode this is the LightMode icon with
                            // "Cambiar a Modo Claro".
                            val toggleIcon = if (isDark) Icons.Default.LightMode else Icons.Default.DarkMode
                            val description = if (isDark) "Cambiar a Modo Claro" else "Cambiar a Modo Oscuro"
                            // In dark mode the icon reuses the same colour as this button's dark
                            // glow; in light mode it falls back to the theme's primary colour.
                            val iconTint = if (isDark) Color(0xFFFBBF24) else MaterialTheme.colorScheme.primary

                            // The 19 dp size matches the settings and refresh icons.
                            Icon(
                                imageVector        = toggleIcon,
                                contentDescription = description,
                                modifier           = Modifier.size(19.dp),
                                tint               = iconTint
                            )
                        }
                    }

                    // Refresh is optional like settings. Without a callback the button is left out
                    // entirely, even if isRefreshing is true.
                    if (onRefreshClicked != null) {
                        IconButton(
                            onClick = onRefreshClicked,
                            modifier = Modifier
                                .size(38.dp)
                                .testTag("refresh_button")
                        ) {
                            // The glow uses the same fixed colour as the brand dot, at a slightly
                            // higher alpha (0.7) than the other action buttons (0.6).
                            Box(
                                modifier = Modifier
                                    .size(36.dp)
                                    .liquidGlass(
                                        shape        = CircleShape,
                                        isDark       = isDark,
                                        glowTint     = Color(0xFF10B981),
                                        backgroundAlpha = 0.7f,
                                        elevation    = 2.dp
                                    ),
                                contentAlignment = Alignment.Center
                            ) {
                                // Only the modifier changes with isRefreshing. The icon,
                                // description and tint stay the same.
                                Icon(
                                    imageVector = Icons.Default.Refresh,
                                    contentDescription = "Actualizar Tasas",
                                    modifier = if (isRefreshing) {
                                        // rotate applies the current animated angle, so the icon
                                        // spins for as long as isRefreshing stays true.
                                        Modifier
                                            .size(19.dp)
                                            .rotate(rotation)
                                    } else {
                                        // Without rotate the icon draws upright at once when
                                        // refreshing ends, whatever angle the animation had
                                        // reached; there is no easing back to 0.
                                        Modifier.size(19.dp)
                                    },
                                    tint = MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
