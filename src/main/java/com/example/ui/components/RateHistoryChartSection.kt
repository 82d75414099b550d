/*
 * Renders a rate history card. RateHistoryChartSection filters the given entries by the chosen
 * currency and time window and sorts them oldest first. It then shows the highlighted rate, the
 * percent change across the window, timeframe chips, a min/max summary and InteractiveChartCanvas.
 * The section owns all selection state (currency, timeframe and picked point index), while the
 * canvas only draws the list it is given and reports indices from presses and drags through
 * onPointSelected. Changing currency or timeframe clears the picked index, since indices point
 * into the filtered list, and with nothing picked both the value row and the canvas highlight the
 * newest point.
 */
package com.example.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.local.RateHistoryEntity
import com.example.ui.theme.SlateSubtitleLight
import com.example.ui.theme.SlateTitleLight
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextWhite
import com.example.ui.theme.liquidGlass
import java.text.DecimalFormat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Maps a press x offset to the nearest of count evenly spaced points across the full width of
 * scope, with no side padding, and reports that index. With an empty list nothing is reported.
 */
private suspend fun PressGestureScope.selectNearestPoint(offset: Offset, data: List<RateHistoryEntity>, scope: PointerInputScope, onPointSelected: (Int?) -> Unit) {
    val count = data.size
    if (count > 0) {
        // max(1, count - 1) keeps the divisor at least 1. With one point, stepX equals the width,
        // and every x rounds to 0 or 1 and is clamped to index 0.
        val stepX = scope.size.width.toFloat() / maxOf(1, count - 1)
        // Rounds to the nearest point, e.g. width 300, 4 points: stepX 100, x 190 gives index 2.
        val clampedIdx = min(max(0, (offset.x / stepX).roundToInt()), count - 1)
        onPointSelected(clampedIdx)
    }
}

/**
 * historyList may arrive in any order, because it is sorted after filtering. All state lives here,
 * and the canvas below changes the picked index only through its onPointSelected callback.
 */
@Composable
fun RateHistoryChartSection(
    historyList: List<RateHistoryEntity>,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    initialCurrency: String = "USDT"
) {
    // Keyed on initialCurrency, so a new currency from the caller replaces the current selection
    // and clears the picked point, as the toggle below does.
    var selectedCurrency by remember(initialCurrency) { mutableStateOf(initialCurrency) }
    // Not keyed on initialCurrency, so the chosen window survives a currency change. The default
    // ALL shows the whole history.
    var selectedTimeframe by remember { mutableStateOf(ChartTimeframe.ALL) }
    // null means no explicit pick. The newest point is then highlighted, both in highlightedPoint
    // below and in the canvas markers.
    var selectedPointIndex by remember(initialCurrency) { mutableStateOf<Int?>(null) }

    // Read on every recomposition, but it is not a key of the remember below. The cutoff therefore
    // uses the time from the composition in which the filter last ran. Item timestamps must be
    // epoch milliseconds to compare with it.
    val currentTime = System.currentTimeMillis()

    // Filter data
    val filteredData = remember(historyList, selectedCurrency, selectedTimeframe) {
        // Any selectedCurrency other than the three toggle codes (reachable only through
        // initialCurrency) accepts the CUSTOM, PERS and PAR codes. The final sort puts the oldest
        // entry first and the newest last, which the change badge and default highlight rely on.
        historyList
            .filter { item ->
                when (selectedCurrency) {
                    "USDT" -> item.currencyCode == "USDT"
                    "USD" -> item.currencyCode == "USD"
                    "EUR" -> item.currencyCode == "EUR"
                    else -> item.currencyCode == "CUSTOM" || item.currencyCode == "PERS" || item.currencyCode == "PAR"
                }
            }
            .filter { item ->
                if (selectedTimeframe == ChartTimeframe.ALL) {
                    // ALL keeps every item, and its Long.MAX_VALUE hours are never multiplied out,
                    // since that product would exceed the Long range.
                    true
                } else {
                    // For HOURS_24 the window is 24 * 3600 * 1000 = 86,400,000 ms. An item stamped
                    // exactly at now minus that still passes, because the check is >=.
                    val cutoff = currentTime - (selectedTimeframe.hours * 3600L * 1000L)
                    item.timestamp >= cutoff
                }
            }
            .sortedBy { it.timestamp } // Ensure time-ascending chronological order
    }

    // Currency- and theme-dependent colors
    val lineColor = when (selectedCurrency) {
        "USDT" -> if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
        "USD" -> if (isDark) Color(0xFFFBBF24) else Color(0xFFD97706)
        "EUR" -> if (isDark) Color(0xFF818CF8) else Color(0xFF4F46E5)
        else -> if (isDark) Color(0xFF34D399) else Color(0xFF059669)
    }

    // Text colors switch between the dark and light theme pairs.
    val primaryTextColor = if (isDark) TextWhite else SlateTitleLight
    val secondaryTextColor = if (isDark) TextMuted else SlateSubtitleLight
    // Remembered once per composition. The pattern groups thousands and keeps two decimals, so
    // 1234.5 becomes 1,234.50, with separator symbols from the default locale.
    val formatter = remember { DecimalFormat("#,##0.00") }

    // Calculate mathematical bounds of visible chart data
    val minRate = remember(filteredData) { filteredData.minOfOrNull { it.rate } ?: 0.0 }
    // Both bounds fall back to 0.0 on an empty list, but the Min/Max text that shows them needs at
    // least two points.
    val maxRate = remember(filteredData) { filteredData.maxOfOrNull { it.rate } ?: 0.0 }

    // After the sort, firstRate is the oldest rate in the window and lastRate the newest. Both are
    // 0.0 when the window is empty.
    val firstRate = if (filteredData.isNotEmpty()) filteredData.first().rate else 0.0
    val lastRate = if (filteredData.isNotEmpty()) filteredData.last().rate else 0.0
    // The firstRate > 0 guard keeps a zero first rate from dividing by zero and yields 0.0
    // instead. Example: first 40.0 and last 42.0 give an absolute change of 2.0 and a percent
    // change of 2.0 / 40.0 * 100 = 5.0, shown as +5.00%.
    val absoluteChange = if (firstRate > 0) lastRate - firstRate else 0.0
    val percentChange = if (firstRate > 0) (absoluteChange / firstRate) * 100.0 else 0.0
    // Zero change counts as positive. A window with one point, or with equal first and last rates,
    // shows an up arrow and +0.00%.
    val isPositive = absoluteChange >= 0

    // An explicit index is used only while it is inside the current list. Otherwise this falls
    // back to the newest point, and it is null only when the window is empty.
    val highlightedPoint = selectedPointIndex?.let { idx ->
        if (idx in filteredData.indices) filteredData[idx] else null
    } ?: if (filteredData.isNotEmpty()) filteredData.last() else null

    // The card's glow follows the currency color, so it changes with the toggle.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .liquidGlass(
                shape = RoundedCornerShape(20.dp),
                isDark = isDark,
                elevation = 2.dp,
                glowTint = lineColor,
                backgroundAlpha = if (isDark) 0.85f else 0.95f
            )
            .padding(16.dp)
    ) {
        // Stacked top to bottom: the header with the currency toggle, the value row, the timeframe
        // row and the chart box.
        Column(modifier = Modifier.fillMaxWidth()) {
            // Header Row: Title + Currency Toggle
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes the width left over and may wrap, so the toggle keeps its size.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // A circular badge whose background is the currency color at 15% alpha.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(lineColor.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Timeline,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = lineColor
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        Text(
                            text = "Gráfico Histórico de Tasas",
                            color = primaryTextColor,
                            style = MaterialTheme.typography.titleMedium.copy(
                                fontWeight = FontWeight.Bold,
                                fontSize = 15.sp
                            )
                        )
                        Text(
                            text = "Fluctuaciones en tiempo real y por hora",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp)
                        )
                    }
                }

                // Currency toggle
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (isDark) Color(0xFF1E293B) else Color(0xFFE2E8F0))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(3.dp)
                ) {
                    // Only these three codes are offered. A selectedCurrency set to anything else
                    // through initialCurrency leaves no chip highlighted until one is tapped.
                    listOf("USDT", "USD", "EUR").forEach { curr ->
                        val isSelected = selectedCurrency == curr
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(if (isSelected) lineColor else Color.Transparent)
                                .pointerInput(curr) {
                                    // The pointerInput key is curr, so the tap handler restarts if
                                    // a chip's currency changes.
                                    detectTapGestures {
                                        selectedCurrency = curr
                                        // The old index points into the previous currency's list,
                                        // so it is dropped.
                                        selectedPointIndex = null
                                    }
                                }
                                .padding(horizontal = 9.dp, vertical = 5.dp)
                        ) {
                            Text(
                                text = curr,
                                color = if (isSelected) Color.White else if (isDark) Color(0xFFCBD5E1) else Color(0xFF334155),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                    fontSize = 11.sp
                                )
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(14.dp))

            // Hero Value Row
            if (filteredData.isNotEmpty() && highlightedPoint != null) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Bottom
                ) {
                    Column {
                        // Shows the picked point's rate, or the newest rate, with the thousands
                        // formatter and a fixed Bs. suffix.
                        Text(
                            text = formatter.format(highlightedPoint.rate) + " Bs.",
                            color = primaryTextColor,
                            style = MaterialTheme.typography.headlineMedium.copy(
                                fontWeight = FontWeight.ExtraBold,
                                fontSize = 24.sp
                            )
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // dateFormatted and timeFormatted come ready-made from the entity, so
                            // nothing is formatted here.
                            Text(
                                text = "${highlightedPoint.dateFormatted} • ${highlightedPoint.timeFormatted}",
                                color = secondaryTextColor,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontWeight = FontWeight.Medium,
                                    fontSize = 11.sp
                                )
                            )
                            // The badge depends on selectedPointIndex alone. It appears for any
                            // explicit pick, even when the picked point is the newest one, and
                            // never for the default highlight.
                            if (selectedPointIndex != null) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(4.dp))
                                        .background(lineColor.copy(alpha = if (isDark) 0.2f else 0.15f))
                                        .padding(horizontal = 4.dp, vertical = 1.dp)
                                ) {
                                    Text(
                                        text = "PUNTO SELECCIONADO",
                                        style = MaterialTheme.typography.labelSmall.copy(
                                            color = lineColor,
                                            fontSize = 8.5.sp,
                                            fontWeight = FontWeight.Bold
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // Change percent badge
                    val changeColor = if (isPositive) (if (isDark) Color(0xFF34D399) else Color(0xFF047857)) else (if (isDark) Color(0xFFF87171) else Color(0xFFDC2626))
                    // Green shades when isPositive (zero included) and red shades otherwise, each
                    // with a dark and a light variant.
                    val changeBg = if (isPositive) (if (isDark) Color(0xFF064E3B) else Color(0xFFDCFCE7)) else (if (isDark) Color(0xFF7F1D1D) else Color(0xFFFEE2E2))

                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(changeBg)
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = if (isPositive) Icons.Filled.ArrowUpward else Icons.Filled.ArrowDownward,
                                contentDescription = null,
                                tint = changeColor,
                                modifier = Modifier.size(12.dp)
                            )
                            Spacer(modifier = Modifier.width(2.dp))
                            // Only positive values get an explicit plus, because a negative
                            // percentChange already carries its own minus from formatting.
                            val signStr = if (isPositive) "+" else ""
                            // Locale.US fixes the decimal point, so -3.456 prints as -3.46%
                            // whatever the device locale is. This differs from the rate formatter
                            // above, which follows the default locale.
                            Text(
                                text = "$signStr${String.format(Locale.US, "%.2f", percentChange)}%",
                                style = MaterialTheme.typography.labelSmall.copy(
                                    color = changeColor,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp
                                )
                            )
                        }
                    }
                }
            } else {
                // Reached only when the filter leaves zero points, because highlightedPoint is
                // non-null whenever the list has entries. A single point still gets the value row.
                Text(
                    text = "Aún no hay suficientes puntos para $selectedCurrency",
                    color = secondaryTextColor,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Time Range / Hourly Range selector Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                ChartTimeframe.entries.forEach { timeframe ->
                    val isSelected = selectedTimeframe == timeframe
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(if (isSelected) lineColor else if (isDark) Color(0xFF1E293B) else Color(0xFFE2E8F0))
                            .pointerInput(timeframe) {
                                detectTapGestures {
                                    selectedTimeframe = timeframe
                                    // The index is cleared because the new window changes which
                                    // entries the indices refer to.
                                    selectedPointIndex = null
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 5.dp)
                    ) {
                        Text(
                            text = timeframe.label,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isSelected) Color.White else if (isDark) Color(0xFFCBD5E1) else Color(0xFF334155),
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                fontSize = 11.sp
                            )
                        )
                    }
                }

                // The weighted spacer takes the leftover width and pushes the Min/Max text to the
                // right edge.
                Spacer(modifier = Modifier.weight(1f))

                // Min/Max range text summary
                if (filteredData.size >= 2) {
                    // These are the raw data extremes. The padded bounds used for drawing are
                    // computed separately inside the canvas.
                    Text(
                        text = "Mín: ${formatter.format(minRate)}  •  Máx: ${formatter.format(maxRate)}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = if (isDark) Color(0xFF94A3B8) else Color(0xFF334155),
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 10.5.sp
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // Canvas Interactive Graph Box
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isDark) Color(0xFF0A1424) else Color(0xFFF1F5F9))
            ) {
                // The canvas only ever gets a non-empty list from here. The empty case shows a
                // hint instead.
                if (filteredData.isEmpty()) {
                    // Empty State
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Actualiza la tasa para registrar puntos de variación",
                            color = secondaryTextColor,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                } else {
                    // Main Chart Canvas
                    InteractiveChartCanvas(
                        data = filteredData,
                        lineColor = lineColor,
                        selectedIndex = selectedPointIndex,
                        onPointSelected = { selectedPointIndex = it },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }
    }
}

/**
 * Draws the rates as a smoothed line with a gradient fill, scaled between padded bounds. It
 * reports the touched index from presses and drags, and the highlighted marker follows
 * selectedIndex as the caller passes it back.
 */
@Composable
private fun InteractiveChartCanvas(
    data: List<RateHistoryEntity>,
    lineColor: Color,
    selectedIndex: Int?,
    onPointSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Rates are converted to Float once per data instance for pixel arithmetic.
    val rates = remember(data) { data.map { it.rate.toFloat() } }
    val minRate = remember(rates) {
        val dataMin = rates.minOrNull() ?: 0f
        val dataMax = rates.maxOrNull() ?: 100f
        // The lower bound leaves headroom below the data. Flat data gets 2% below its value, so 50
        // gives 49, and otherwise 10% of the range goes below the minimum, so 40 to 50 gives 39.
        // The 0f and 100f fallbacks apply only to an empty list.
        if (dataMin == dataMax) dataMin * 0.98f else dataMin - (dataMax - dataMin) * 0.1f
    }
    val maxRate = remember(rates) {
        val dataMin = rates.minOrNull() ?: 0f
        val dataMax = rates.maxOrNull() ?: 100f
        // Mirrors the lower bound: flat 50 gives 51, and 40 to 50 gives 51. If every rate is 0,
        // both bounds are 0, and the floor on the range in the point mapping keeps the division
        // finite.
        if (dataMin == dataMax) dataMax * 1.02f else dataMax + (dataMax - dataMin) * 0.1f
    }

    // Two separate pointerInput blocks handle taps and drags. Both are keyed on data, so they
    // restart with a new list, and both report through onPointSelected without holding any state.
    Canvas(
        modifier = modifier
            .pointerInput(data) {
                // Keyed on data so the handler sees the current size. onPress selects on touch
                // down, before any release. The x mapping mirrors the drawing: with width 332,
                // padding 16 and 4 points, the step is 100, so a press at x=190 gives 174/100 and
                // index 2. Rounding picks the point nearest the finger. max(1, …) avoids a zero step
                // with one point.
                detectTapGestures(
                    onPress = { offset ->
                        val w = size.width.toFloat()
                        val paddingX = 16f
                        val effectiveW = w - paddingX * 2f
                        val count = data.size
                        if (count > 0) {
                            val stepX = effectiveW / max(1, count - 1)
                            // A press inside the left padding gives a negative value, which is
                            // clamped to 0.
                            val index = ((offset.x - paddingX) / stepX).roundToInt().coerceIn(0, count - 1)
                            // onPress fires on touch down, so a press that goes on to drag has
                            // already selected a point before the drag handler updates it.
                            onPointSelected(index)
                        }
                    }
                )
            }
            .pointerInput(data) {
                // onDragEnd and onDragCancel do nothing, so the selection stays where the finger
                // left it. consume() marks each move as handled so other pointer handlers do not
                // also act on it.
                detectDragGestures(
                    onDragEnd = {},
                    onDragCancel = {},
                    onDrag = { change, _ ->
                        change.consume()
                        val count = data.size
                        if (count > 0) {
                            // This mapping spans the full width with no padding. Example: width
                            // 332 and 4 points give a step of 332 / 3 ≈ 110.67, so x = 190 gives
                            // 1.72 and rounds to index 2.
                            val stepX = size.width.toFloat() / max(1, count - 1)
                            // coerceIn pins drags past either edge to the first or last point.
                            val index = (change.position.x / stepX).roundToInt().coerceIn(0, count - 1)
                            onPointSelected(index)
                        }
                    }
                )
            }
    ) {
        // Sizes here are in pixels.
        val width = size.width
        val height = size.height
        // Must stay equal to the 16f used in the press handler, or taps will map to points offset
        // from where they are drawn.
        val paddingX = 16f
        val paddingY = 20f
        val effectiveWidth = width - paddingX * 2f
        // Example: a height of 280 px leaves 240 px of plot between the top and bottom padding.
        val effectiveHeight = height - paddingY * 2f

        // Draw background horizontal grid lines (3 guides)
        val linesCount = 3
        for (i in 0 until linesCount) {
            // With 3 lines there are 2 gaps. At height 280 the guides sit at y = 20, 140 and 260,
            // the top, middle and bottom of the plot area.
            val y = paddingY + (effectiveHeight / (linesCount - 1)) * i
            drawLine(
                color = lineColor.copy(alpha = 0.08f),
                start = Offset(paddingX, y),
                end = Offset(width - paddingX, y),
                strokeWidth = 1.dp.toPx()
            )
        }

        // One point is drawn as a flat line at mid height with a dot in the center, whatever its
        // value. The early return skips the curve code, where xStep would divide by count - 1 = 0,
        // and also skips the selection markers.
        if (rates.size == 1) {
            // Single point Canvas representation
            val y = height / 2f
            drawLine(
                color = lineColor,
                start = Offset(paddingX, y),
                end = Offset(width - paddingX, y),
                strokeWidth = 2.5.dp.toPx()
            )
            drawCircle(
                color = lineColor,
                radius = 6.dp.toPx(),
                center = Offset(width / 2f, y)
            )
            return@Canvas
        }

        val count = rates.size
        // count is at least 2 here. An empty list must not reach this block, because first() below
        // would throw on an empty pointsList.
        val xStep = effectiveWidth / (count - 1)
        
        val pointsList = rates.mapIndexed { index, rate ->
            val x = paddingX + index * xStep
            // Gives 0 at minRate and 1 at maxRate. With bounds 39 to 51, a rate of 45 gives 6 / 12
            // = 0.5, and the 0.0001f floor prevents division by zero when both bounds are equal.
            val normalizedValue = ((rate - minRate) / (max(0.0001f, maxRate - minRate)))
            // The value is inverted because canvas y grows downward. With height 280, padding 20
            // and 0.5, y = 280 - 20 - 120 = 140, and the padded bounds keep the data minimum of 40
            // at 1/12, above the bottom guide.
            val y = height - paddingY - (normalizedValue * effectiveHeight)
            Offset(x, y)
        }

        // Create smooth Bezier curve paths
        val strokePath = Path()
        // The fill follows the same curve but is closed down to the bottom edge to form the shaded
        // area.
        val fillPath = Path()

        strokePath.moveTo(pointsList.first().x, pointsList.first().y)
        // The fill begins at the bottom edge directly below the first point, then rises to it.
        fillPath.moveTo(pointsList.first().x, height) // Start at bottom
        fillPath.lineTo(pointsList.first().x, pointsList.first().y)

        for (i in 0 until pointsList.size - 1) {
            val current = pointsList[i]
            val next = pointsList[i + 1]
            
            // Smooth curved connectors between current and next points
            val control1 = Offset(current.x + (next.x - current.x) / 2f, current.y)
            // Both control points sit at the horizontal midpoint, one at the current y and one at
            // the next y. Each segment therefore leaves and enters its points horizontally, and
            // its y never goes outside the two endpoints' y values, so the curve stays inside the
            // padded bounds.
            val control2 = Offset(current.x + (next.x - current.x) / 2f, next.y)

            strokePath.cubicTo(control1.x, control1.y, control2.x, control2.y, next.x, next.y)
            // Both paths get the identical segment, so the top edge of the fill matches the stroke
            // exactly.
            fillPath.cubicTo(control1.x, control1.y, control2.x, control2.y, next.x, next.y)
        }

        // The path drops to the bottom below the last point, and close() returns along the bottom
        // to the start.
        fillPath.lineTo(pointsList.last().x, height) // Bottom Right
        fillPath.close()

        // 1. Draw area gradient fill
        drawPath(
            path = fillPath,
            brush = Brush.verticalGradient(
                colors = listOf(
                    lineColor.copy(alpha = 0.35f),
                    lineColor.copy(alpha = 0.03f)
                ),
                startY = paddingY,
                endY = height
            )
        )

        // 2. Draw line stroke
        drawPath(
            path = strokePath,
            color = lineColor,
            style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
        )

        // 3. Draw selected points & highlighter indicators
        pointsList.forEachIndexed { index, point ->
            val isSelected = selectedIndex == index || (selectedIndex == null && index == pointsList.lastIndex)
            
            // An explicit index matches only that point. With no pick, the last point is
            // highlighted, matching the value row's default. An index outside the list matches no
            // point.
            if (isSelected) {
                // Draw vertical trackbar line over the selected index
                drawLine(
                    color = lineColor.copy(alpha = 0.5f),
                    start = Offset(point.x, paddingY / 2f),
                    end = Offset(point.x, height),
                    strokeWidth = 1.5.dp.toPx()
                )
                
                // Draw translucent halo
                drawCircle(
                    color = lineColor.copy(alpha = 0.25f),
                    radius = 8.dp.toPx(),
                    center = point
                )
                
                // Draw inner dot
                drawCircle(
                    color = lineColor,
                    radius = 4.5.dp.toPx(),
                    center = point
                )
                
                // Circles drawn later cover earlier ones, giving a white 2dp center over a 4.5dp
                // colored dot over an 8dp translucent halo.
                drawCircle(
                    color = Color.White,
                    radius = 2.dp.toPx(),
                    center = point
                )
            } else {
                // Inactive small datapoints markers
                if (pointsList.size <= 15) {
                    // With 16 or more points, only the selected point gets a marker.
                    drawCircle(
                        color = lineColor.copy(alpha = 0.6f),
                        radius = 2.5.dp.toPx(),
                        center = point
                    )
                }
            }
        }
    }
}
