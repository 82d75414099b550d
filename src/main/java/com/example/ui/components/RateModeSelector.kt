/*
 * Renders a card that lets the user pick between today's and tomorrow's USD rate and choose
 * whether that pick is kept as the default. The composable holds no state of its own. The selected
 * mode and the remember flag arrive as parameters, and taps are only reported through
 * onModeSelected and onToggleRemember, so nothing changes on screen until the caller passes new
 * values back in. Every label, amount and enabled state is derived on each recomposition from
 * usdRate. A null usdRate falls back to placeholder labels and "--" amounts. One flag,
 * isTomorrowPublished, controls the header date, the availability chip, whether the tomorrow tab
 * accepts taps, and the text and colours of that tab.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ExchangeRate
import com.example.data.model.RateMode
import com.example.ui.theme.liquidGlass
import com.example.util.AppDateFormatter
import java.text.DecimalFormat

/**
 * Liquid glass segmented control for switching between today's and tomorrow's rate.
 * Features:
 * - Header with the date of the selected rate and a "DISPONIBLE" chip when tomorrow's rate is published.
 * - Two selectable tabs showing the day label and the rate; the tomorrow tab is only clickable once published.
 * - A "Se publica ~4:30 PM" hint while tomorrow's rate is not yet available.
 * - A toggle to remember the selected mode as the default.
 */
@Composable
fun RateModeSelector(
    selectedMode: RateMode,
    usdRate: ExchangeRate?,
    rememberDefault: Boolean,
    onModeSelected: (RateMode) -> Unit,
    onToggleRemember: (Boolean) -> Unit,
    isDark: Boolean = isSystemInDarkTheme(),
    modifier: Modifier = Modifier
) {
    // The pattern always shows two decimals, with grouping every three digits. For example, 36.5
    // becomes "36.50" and 1234.567 becomes "1,234.57". The grouping and decimal symbols come from
    // the default locale, so a Spanish locale prints "1.234,57".
    val numberFormat = DecimalFormat("#,##0.00")

    // Tomorrow counts as published only if all three checks pass. A missing rateTomorrow is
    // treated as 0.0, so isTomorrowAvailable = true with rateTomorrow = null gives false, and so
    // does rateTomorrow = 0.0. Only a positive amount enables the tomorrow tab.
    val isTomorrowPublished = usdRate != null && usdRate.isTomorrowAvailable &&
        (usdRate.rateTomorrow ?: 0.0) > 0.0

    // Shorthand day options / formatted dates
    val dayNameToday = usdRate?.extractTodayShortDay() ?: "HOY"
    // These placeholders are used only when usdRate itself is null. When usdRate is present,
    // whatever the extract functions return is shown as it is.
    val dayNameTomorrow = usdRate?.extractTomorrowShortDay() ?: "PRÓX"

    // With no rate loaded, the formatter is called with null instead of a date taken from the
    // rate. The same pattern is used for tomorrow's text below.
    val dateTodayText = usdRate?.formattedDateToday
        ?: AppDateFormatter.formatToNaturalSpanishDate(null)

    val dateTomorrowText = usdRate?.formattedDateTomorrow
        ?: AppDateFormatter.formatTomorrowSpanishDate(null)

    // The glow tint follows the selected mode, not whether tomorrow is published. A card whose
    // mode is TOMORROW therefore gets the green glow even while the tomorrow tab is disabled.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .liquidGlass(
                shape = RoundedCornerShape(22.dp),
                isDark = isDark,
                glowTint = if (selectedMode == RateMode.TOMORROW) {
                    Color(0xFF10B981)
                } else {
                    MaterialTheme.colorScheme.primary
                },
                backgroundAlpha = if (isDark) 0.85f else 0.96f,
                elevation = 3.dp
            )
            .testTag("rate_mode_selector_card")
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp)
        ) {
            // Header row: Label + Availability Tag
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f, fill = false) lets this group shrink when space runs out, so the
                // availability chip keeps its room. It does not stretch the group when there is
                // spare space. Together with maxLines = 1, a long date is cut off instead of
                // wrapping.
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.CalendarMonth,
                        contentDescription = null,
                        modifier = Modifier.size(17.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Tomorrow's date is shown only when both conditions hold. If the mode is
                    // TOMORROW but nothing is published yet, the header still shows today's date,
                    // so it never names a day whose rate is missing.
                    Text(
                        text = if (selectedMode == RateMode.TOMORROW && isTomorrowPublished) {
                            dateTomorrowText
                        } else {
                            dateTodayText
                        },
                        style = MaterialTheme.typography.labelMedium.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1
                    )
                }

                // The chip appears whenever tomorrow is published, whichever tab is selected. It
                // reuses the tomorrow day label, for example "<dayNameTomorrow> DISPONIBLE".
                if (isTomorrowPublished) {
                    Box(
                        modifier = Modifier
                            .liquidGlass(
                                shape = RoundedCornerShape(8.dp),
                                isDark = isDark,
                                glowTint = Color(0xFF10B981),
                                backgroundAlpha = 0.8f,
                                elevation = 1.dp
                            )
                            .padding(horizontal = 8.dp, vertical = 3.dp)
                    ) {
                        Text(
                            text = "$dayNameTomorrow DISPONIBLE",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = if (isDark) Color(0xFF34D399) else Color(0xFF065F46),
                                fontSize = 9.5.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            // MODERN LIQUID GLASS SEGMENT BACKGROUND CONTROL
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(
                        if (isDark) Color(0xFF142236) else Color(0xFFF1F5F9)
                    )
                    .border(
                        width = 1.dp,
                        color = if (isDark) Color(0xFF1E324F) else Color(0xFFE2E8F0),
                        shape = RoundedCornerShape(14.dp)
                    )
                    .padding(4.dp)
            ) {
                // Both tabs use weight(1f), so they split the width equally after the 6.dp gap.
                // Top alignment keeps their labels level even when one tab's second line is
                // taller.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // --- OPTION 1: TODAY ---
                    val isTodaySelected = selectedMode == RateMode.TODAY
                    // An empty Modifier makes the later .then(todayBorder) a no-op, so the
                    // unselected tab draws no outline while the modifier chain stays the same.
                    val todayBorder = if (isTodaySelected) {
                        Modifier.border(
                            width = 1.dp,
                            color = if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7),
                            shape = RoundedCornerShape(10.dp)
                        )
                    } else {
                        Modifier
                    }
                    // Keyed on the callback, this lambda is rebuilt only when onModeSelected
                    // changes. clickable then receives the same instance across recompositions.
                    val onTodayClick = remember(onModeSelected) { { onModeSelected(RateMode.TODAY) } }

                    // clip comes before background and clickable, so both the fill and the touch
                    // ripple follow the 10.dp rounded corners. Because clickable sits before
                    // padding, the whole padded tab area responds to taps.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (isTodaySelected) {
                                    if (isDark) Color(0xFF1E2F48) else Color.White
                                } else {
                                    Color.Transparent
                                }
                            )
                            .then(todayBorder)
                            .clickable(onClick = onTodayClick)
                            .padding(horizontal = 6.dp, vertical = 8.dp)
                            .testTag("rate_mode_today_button"),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The check icon and its spacer appear only on the selected tab.
                                // The day label shifts right by the icon width plus 4.dp when
                                // selected.
                                if (isTodaySelected) {
                                    Icon(
                                        imageVector = Icons.Filled.CheckCircle,
                                        contentDescription = null,
                                        modifier = Modifier.size(13.dp),
                                        tint = if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                                Text(
                                    text = dayNameToday,
                                    style = MaterialTheme.typography.titleSmall.copy(
                                        fontSize = 13.5.sp,
                                        fontWeight = if (isTodaySelected) FontWeight.Black else FontWeight.Bold,
                                        letterSpacing = 0.4.sp
                                    ),
                                    color = if (isTodaySelected) {
                                        if (isDark) Color(0xFF38BDF8) else Color(0xFF0284C7)
                                    } else {
                                        MaterialTheme.colorScheme.onSurfaceVariant
                                    }
                                )
                            }
                            Spacer(modifier = Modifier.height(2.dp))
                            // Without a rate the tab shows "-- Bs." rather than an amount that was
                            // never published.
                            Text(
                                text = "${usdRate?.rateToday?.let { numberFormat.format(it) } ?: "--"} Bs.",
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Bold
                                ),
                                color = if (isTodaySelected) {
                                    MaterialTheme.colorScheme.onSurface
                                } else {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                }
                            )
                        }
                    }

                    // --- OPTION 2: TOMORROW ---
                    val isTomorrowSelected = selectedMode == RateMode.TOMORROW
                    // The border shape matches the clip radius of the tab, so the outline lines up
                    // with the clipped background.
                    val tomorrowBorder = if (isTomorrowSelected) {
                        Modifier.border(
                            width = 1.dp,
                            color = Color(0xFF059669),
                            shape = RoundedCornerShape(10.dp)
                        )
                    } else {
                        Modifier
                    }
                    // Like the today handler, this lambda is stable for a given onModeSelected,
                    // and it always reports TOMORROW.
                    val onTomorrowClick = remember(onModeSelected) { { onModeSelected(RateMode.TOMORROW) } }

                    // While tomorrow is unpublished, enabled = false makes clickable ignore taps.
                    // It does not stop a caller from passing TOMORROW as selectedMode. In that
                    // case this tab still draws its selected background and border.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (isTomorrowSelected) {
                                    if (isDark) Color(0xFF064E3B) else Color(0xFFDCFCE7)
                                } else {
                                    Color.Transparent
                                }
                            )
                            .then(tomorrowBorder)
                            .clickable(enabled = isTomorrowPublished, onClick = onTomorrowClick)
                            .padding(horizontal = 6.dp, vertical = 8.dp)
                            .testTag("rate_mode_tomorrow_button"),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                if (isTomorrowSelected) {
                                    Icon(
                                        imageVector = Icons.Filled.CheckCircle,
                                        contentDescription = null,
                                        modifier = Modifier.size(13.dp),
                                        tint = if (isDark) Color(0xFF34D399) else Color(0xFF047857)
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                }
                                Text(
                                    text = dayNameTomorrow,
                                    style = MaterialTheme.typography.titleSmall.copy(
                                        fontSize = 13.5.sp,
                                        fontWeight = if (isTomorrowSelected) FontWeight.Black else FontWeight.Bold,
                                        letterSpacing = 0.4.sp
                                    ),
                                    color = when {
                                        // The unpublished check comes first, so a tab that is
                                        // selected but unpublished gets the outline colour for its
                                        // day label, not the green selected colour.
                                        !isTomorrowPublished -> MaterialTheme.colorScheme.outline
                                        isTomorrowSelected -> {
                                            if (isDark) Color(0xFF34D399) else Color(0xFF065F46)
                                        }
                                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                                    }
                                )
                            }
                            Spacer(modifier = Modifier.height(2.dp))

                            // Repeating the rateTomorrow null check here lets the compiler
                            // smart-cast usdRate and the rate for format(). isTomorrowPublished is
                            // a plain Boolean and carries no such guarantee. For example,
                            // rateTomorrow = 37.125 shows "37.12 Bs.", because DecimalFormat
                            // rounds half-even by default. Otherwise the hint text is shown.
                            Text(
                                text = if (isTomorrowPublished && usdRate?.rateTomorrow != null) {
                                    "${numberFormat.format(usdRate.rateTomorrow)} Bs."
                                } else {
                                    "Se publica ~4:30 PM"
                                },
                                style = MaterialTheme.typography.bodySmall.copy(
                                    fontSize = 11.5.sp,
                                    fontWeight = if (isTomorrowPublished) FontWeight.Bold else FontWeight.Normal
                                ),
                                color = when {
                                    // Unlike the day label above, selection is checked before
                                    // publication here. So a selected, unpublished tab shows the
                                    // hint in the green selected colour, while its day label stays
                                    // in the outline colour.
                                    isTomorrowSelected -> {
                                        if (isDark) Color(0xFF34D399) else Color(0xFF065F46)
                                    }
                                    isTomorrowPublished -> MaterialTheme.colorScheme.onSurface
                                    else -> MaterialTheme.colorScheme.outline
                                }
                            )
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // DEFAULT PREFERENCES TOGGLE SELECTION
            val activeDayLabelToSelect = selectedMode.getShortDayTitle(usdRate)
            // rememberDefault is one of the keys because the lambda captures its negation. Without
            // it, the lambda would keep the value from its first composition and send the same
            // Boolean on every tap.
            val onToggleClick = remember(onToggleRemember, rememberDefault) { { onToggleRemember(!rememberDefault) } }

            // The whole row is the tap target, not just the icon. The 8.dp clip keeps the ripple
            // rounded. Each tap asks the caller to flip the flag.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onToggleClick)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier.weight(1f, fill = false),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A filled bookmark marks a saved default, and an outlined one marks that
                    // nothing is saved yet. This icon always agrees with the rememberDefault value
                    // passed in.
                    Icon(
                        imageVector = if (rememberDefault) {
                            Icons.Filled.Bookmark
                        } else {
                            Icons.Filled.BookmarkBorder
                        },
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = if (rememberDefault) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.outline
                        }
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // Both phrasings insert the label from selectedMode.getShortDayTitle(usdRate).
                    // The saved text therefore follows whichever tab is currently selected.
                    // maxLines = 1 together with the weighted parent cut off long labels so they
                    // leave room for the badge.
                    Text(
                        text = if (rememberDefault) {
                            "Usar siempre cotización $activeDayLabelToSelect por defecto"
                        } else {
                            "Establecer $activeDayLabelToSelect por defecto"
                        },
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontSize = 11.sp
                        ),
                        color = if (rememberDefault) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        maxLines = 1
                    )
                }

                // The badge and its leading spacer are added only when the flag is set. In the
                // unsaved state the label row is the only content on the right side.
                if (rememberDefault) {
                    Spacer(modifier = Modifier.width(6.dp))
                    Text(
                        text = "GUARDADA",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
