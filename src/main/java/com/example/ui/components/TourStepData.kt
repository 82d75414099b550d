/*
 * Immutable data for one guided tour step: its index, text fields, an icon, an accent color and
 * the isTargetAtTop flag.
 */
package com.example.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class TourStepData(
    val stepIndex: Int,
    val badge: String,
    val title: String,
    val targetAreaLabel: String,
    val description: String,
    val tip: String,
    val icon: ImageVector,
    val accentColor: Color,
    val isTargetAtTop: Boolean
)
