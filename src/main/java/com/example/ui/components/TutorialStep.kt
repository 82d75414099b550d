/*
 * Holds the content of one tutorial step: badge, title and description text, an icon, accent
 * colors, and pairs of strings as highlights.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class TutorialStep(
    val badge: String,
    val title: String,
    val description: String,
    val primaryIcon: ImageVector,
    val accentColors: List<Color>,
    val highlights: List<Pair<String, String>>
)
