package com.example.ui.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.data.local.RateHistoryEntity
import kotlin.math.max
import kotlin.math.min

private suspend fun PressGestureScope.selectNearestPoint(offset: Offset, data: List<RateHistoryEntity>, scope: PointerInputScope, onPointSelected: (Int?) -> Unit) {
    val count = data.size
    if (count > 0) {
        // Points span the full width; with one point the divisor is clamped to 1, avoiding
        // division by zero.
        val stepX = scope.size.width.toFloat() / maxOf(1, count - 1)
        // Truncates, e.g. width 300, 4 points: stepX 100, x 150 gives index 1.
        val clampedIdx = min(max(0, (offset.x / stepX).toInt()), count - 1)
        onPointSelected(clampedIdx)
    }
}
