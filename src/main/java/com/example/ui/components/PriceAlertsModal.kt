/*
 * Shows a dialog for editing one price alert per currency, picked from three tabs, using the saved
 * alerts and exchange rates that the caller passes in. Each composition looks up the selected
 * currency's saved config and rate, and derives the current price from the rate or from a fixed
 * per-currency fallback. The config seeds local editing state: enabled flag, condition and
 * target-price text. The quick presets, the live summary and the save button all read that state
 * and the same current price. Nothing reaches the caller until Guardar builds a new
 * PriceAlertConfig, passes it to onSaveAlert and then calls onDismiss.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.TrackChanges
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.CurrencyType
import com.example.data.model.ExchangeRate
import com.example.ui.theme.liquidGlass
import com.example.util.AlertCondition
import com.example.util.PriceAlertConfig
import java.text.DecimalFormat
import java.util.Locale

/**
 * Both lists are searched with find by currency, so when an entry is duplicated only the first
 * match counts. The modifier is applied to the AlertDialog itself, ahead of the full-width sizing
 * and test tag. The callbacks are only invoked from the buttons and the dismiss request; no side
 * effect runs during composition.
 */
@Composable
fun PriceAlertsModal(
    alerts: List<PriceAlertConfig>,
    rates: List<ExchangeRate>,
    onDismiss: () -> Unit,
    onSaveAlert: (PriceAlertConfig) -> Unit,
    onTestNotification: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Reads the system dark setting rather than the app's MaterialTheme. It picks the liquidGlass
    // styling and several hard-coded text and container colors below.
    val isDark = isSystemInDarkTheme()
    
    // Supported tabs for alerts
    val supportedCurrencies = listOf(CurrencyType.USD, CurrencyType.EUR, CurrencyType.USDT)
    // Remembered without a key, so the chosen tab survives recompositions and is reset to the
    // first tab only when the dialog leaves composition.
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    // The index is only ever set from forEachIndexed over this same three-item list, so it stays
    // within 0..2.
    val currentCurrency = supportedCurrencies[selectedTabIndex]

    // Load existing config for current currency
    val existingConfig = alerts.find { it.currency == currentCurrency }
    // When no saved config exists for the tab, a disabled placeholder with target 0.0 is used. Its
    // condition comes from the PriceAlertConfig constructor's default value.
    val currentConfig = existingConfig ?: PriceAlertConfig(
        currency = currentCurrency,
        enabled = false,
        targetPrice = 0.0
    )

    // Find active rate price for this currency
    val rate = rates.find { it.currency == currentCurrency }
    // The fallback applies when no rate matches the currency or its rateToday is null. The else
    // branch covers any other CurrencyType value and is only there to make the when exhaustive.
    val latestPrice = rate?.rateToday ?: when (currentCurrency) {
        CurrencyType.USD -> 771.07
        CurrencyType.EUR -> 889.45
        CurrencyType.USDT -> 872.50
        else -> 700.0
    }

    // Internal state variables for editing
    var isEnabled by remember(currentConfig) { mutableStateOf(currentConfig.enabled) }
    // The editing state is keyed on currentConfig, so switching to another tab discards unsaved
    // edits and reseeds them from that tab's config. Keys are compared with equals.
    var selectedCondition by remember(currentConfig) { mutableStateOf(currentConfig.condition) }
    // latestPrice is not a key of this remember. The suggested target is therefore fixed when the
    // state is created and does not follow later rate changes while the same config stays
    // selected.
    var targetPriceInput by remember(currentConfig) {
        mutableStateOf(
            if (currentConfig.targetPrice > 0) {
                // A saved positive target is shown with exactly two decimals. Locale.US forces a
                // dot separator, which the parsing below accepts.
                String.format(Locale.US, "%.2f", currentConfig.targetPrice)
            } else {
                // Default baseline: 1 Bs above current price
                val suggested = Math.ceil(latestPrice + 1.0)
                // Example: with latestPrice 36.40, ceil(37.40) gives 38.0 and the field starts as
                // "38.00". A saved target of 0 or less always falls into this branch.
                String.format(Locale.US, "%.2f", suggested)
            }
        )
    }

    // Remembered so the formatter is built once per dialog. The pattern uses the default locale's
    // symbols, so 1234.5 shows as "1,234.50" in a US locale but "1.234,50" where the comma is the
    // decimal separator.
    val df = remember { DecimalFormat("#,##0.00") }

    // A tap outside or a back press goes straight to onDismiss without calling onSaveAlert, so any
    // unsaved edits are lost.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier
            .fillMaxWidth()
            .testTag("price_alerts_dialog"),
        icon = {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier
                    .size(52.dp)
                    .liquidGlass(
                        shape = CircleShape,
                        isDark = isDark,
                        glowTint = Color(0xFFF59E0B),
                        backgroundAlpha = 0.6f,
                        borderWidth = 2.dp
                    )
            ) {
                // contentDescription is null, so accessibility services treat the icon as
                // decorative.
                Icon(
                    Icons.Default.TrackChanges,
                    contentDescription = null,
                    modifier = Modifier.size(30.dp),
                    tint = Color(0xFFF59E0B)
                )
            }
        },
        title = {
            Text(
                text = "Alertas de Precio en Tiempo Real",
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    val parsedTarget = targetPriceInput.replace(",", ".").toDoubleOrNull() ?: 0.0
                    val finalConfig = PriceAlertConfig(
                        currency = currentCurrency,
                        enabled = isEnabled,
                        targetPrice = if (isEnabled) parsedTarget else 0.0,
                        condition = selectedCondition
                    )
                    onSaveAlert(finalConfig)
                    onDismiss()
                },
                modifier = Modifier.testTag("save_price_alert_button"),
                shape = RoundedCornerShape(12.dp)
            ) {
                // Commas are turned into dots before parsing, so "38,5" saves 38.5. Text that
                // still fails to parse, such as "1.234,50" (which becomes "1.234.50"), saves 0.0.
                // A disabled alert always saves target 0.0 but keeps the selected condition. Only
                // the current tab's currency is saved.
                Text("Guardar")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Cancelar behaves exactly like dismissing the dialog: no save callback runs.
                Text("Cancelar")
            }
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
            ) {
                // Tab Selector
                TabRow(
                    selectedTabIndex = selectedTabIndex,
                    containerColor = if (isDark) Color(0x331E293B) else Color(0x33F1F5F9),
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .padding(bottom = 12.dp),
                    indicator = { tabPositions ->
                        TabRowDefaults.SecondaryIndicator(
                            with(TabRowDefaults) { Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex]) },
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                ) {
                    // idx here is the same index used to select supportedCurrencies, so tab order
                    // and currency order always match.
                    supportedCurrencies.forEachIndexed { idx, curr ->
                        val hasAlertForCurr = alerts.find { it.currency == curr }?.enabled == true
                        // Tapping a tab only changes selectedTabIndex. The currency, config, rate
                        // and editing state above are then re-derived for the new tab.
                        Tab(
                            selected = selectedTabIndex == idx,
                            onClick = { selectedTabIndex = idx },
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The flag and code shown for each tab come straight from the
                                    // CurrencyType entry.
                                    Text(
                                        text = curr.flag,
                                        fontSize = 14.sp
                                    )
                                    Spacer(modifier = Modifier.width(4.dp))
                                    // Only the selected tab's code is bold; the others use normal
                                    // weight.
                                    Text(
                                        text = curr.code,
                                        style = MaterialTheme.typography.labelMedium.copy(
                                            fontWeight = if (selectedTabIndex == idx) FontWeight.Bold else FontWeight.Normal
                                        )
                                    )
                                    // The dot reflects the saved alerts list, not the local
                                    // toggle. It appears only when a saved config for that
                                    // currency has enabled == true, and it changes only after the
                                    // caller updates alerts.
                                    if (hasAlertForCurr) {
                                        Spacer(modifier = Modifier.width(4.dp))
                                        // A 6 dp circle that is clipped and filled at full alpha
                                        // through liquidGlass, used as the indicator dot.
                                        Box(
                                            modifier = Modifier
                                                .size(6.dp)
                                                .clip(CircleShape)
                                                .liquidGlass(
                                                    shape = CircleShape,
                                                    isDark = isDark,
                                                    glowTint = Color(0xFF10B981),
                                                    backgroundAlpha = 1.0f
                                                )
                                        )
                                    }
                                }
                            }
                        )
                    }
                }

                // Toggle wrapper liquid glass
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .liquidGlass(
                            shape = RoundedCornerShape(18.dp),
                            isDark = isDark,
                            glowTint = if (isEnabled) MaterialTheme.colorScheme.primary else Color(0xFF64748B),
                            backgroundAlpha = if (isDark) 0.65f else 0.85f,
                            borderWidth = 2.dp
                        )
                        .padding(14.dp)
                ) {
                    // Holds the header row with the switch and, below it, the animated block of
                    // alert controls.
                    Column {
                        // Enable Switch & Header
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) gives the text column all the width the Switch does not
                            // need, which keeps the switch pinned to the right edge.
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = "Alerta ${currentCurrency.displayName}",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
                                )
                                // When no rate exists, the day label falls back to "HOY", and the
                                // price shown is the hard-coded fallback formatted by df.
                                Text(
                                    text = "Cotización (${rate?.extractTodayShortDay() ?: "HOY"}): ${df.format(latestPrice)} Bs.",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.primary
                                )
                                
                                // The tomorrow line appears only for USD and EUR, and only when a
                                // rate exists, isTomorrowAvailable is true and rateTomorrow is
                                // positive. A null or zero rateTomorrow hides it.
                                if ((currentCurrency == CurrencyType.USD || currentCurrency == CurrencyType.EUR) && 
                                    rate != null && rate.isTomorrowAvailable && (rate.rateTomorrow ?: 0.0) > 0.0) {
                                    // The day label comes from the rate object itself.
                                    val tomorrowLabel = rate.extractTomorrowShortDay()
                                    // rateTomorrow has already been checked to be above zero, so a
                                    // positive value is always formatted here.
                                    Text(
                                        text = "Cotización ($tomorrowLabel): ${df.format(rate.rateTomorrow)} Bs.",
                                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
                                        color = Color(if (isDark) 0xFF34D399 else 0xFF059669)
                                    )
                                }
                            }
                            // Toggling only changes local state. The saved alert and the tab dot
                            // stay unchanged until Guardar is pressed. The test tag carries the
                            // currency code, so each tab's switch can be found separately.
                            Switch(
                                checked = isEnabled,
                                onCheckedChange = { isEnabled = it },
                                modifier = Modifier.testTag("switch_alert_${currentCurrency.code}"),
                                colors = SwitchDefaults.colors(
                                    checkedThumbColor = MaterialTheme.colorScheme.primary,
                                    checkedTrackColor = MaterialTheme.colorScheme.primaryContainer
                                )
                            )
                        }

                        // Alert Controls (Condition & Target Price)
                        AnimatedVisibility(visible = isEnabled) {
                            // AnimatedVisibility only hides this block. The condition and target
                            // text keep their values, so turning the switch off and back on
                            // restores what was typed.
                            Column(modifier = Modifier.padding(top = 12.dp)) {
                                // The divider separates the header from the controls that appear
                                // only while enabled.
                                HorizontalDivider(
                                    modifier = Modifier.padding(bottom = 12.dp),
                                    color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)
                                )

                                // Labels the two mutually exclusive condition chips below.
                                Text(
                                    text = "Condición de activación:",
                                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                                )
                                
                                Spacer(modifier = Modifier.height(6.dp))
                                
                                // Row for Condition Filter Chips (Above vs Below)
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // The two chips act as a single-choice pair because both read
                                    // and write the one selectedCondition value.
                                    FilterChip(
                                        selected = selectedCondition == AlertCondition.ABOVE_OR_EQUAL,
                                        onClick = { selectedCondition = AlertCondition.ABOVE_OR_EQUAL },
                                        label = {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(
                                                    Icons.Default.ArrowUpward,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = if (selectedCondition == AlertCondition.ABOVE_OR_EQUAL) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                                Spacer(modifier = Modifier.width(4.dp))
                                                Text("Suba a ≥", fontSize = 12.sp)
                                            }
                                        },
                                        modifier = Modifier.weight(1f),
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer
                                        )
                                    )

                                    // It mirrors the first chip but selects BELOW_OR_EQUAL with a
                                    // downward icon. Both chips take weight(1f) so they split the
                                    // row evenly.
                                    FilterChip(
                                        selected = selectedCondition == AlertCondition.BELOW_OR_EQUAL,
                                        onClick = { selectedCondition = AlertCondition.BELOW_OR_EQUAL },
                                        label = {
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(
                                                    Icons.Default.ArrowDownward,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = if (selectedCondition == AlertCondition.BELOW_OR_EQUAL) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                                                )
                                                Spacer(modifier = Modifier.width(4.dp))
                                                Text("Baje a ≤", fontSize = 12.sp)
                                            }
                                        },
                                        modifier = Modifier.weight(1f),
                                        colors = FilterChipDefaults.filterChipColors(
                                            selectedContainerColor = MaterialTheme.colorScheme.primaryContainer
                                        )
                                    )
                                }

                                Spacer(modifier = Modifier.height(12.dp))

                                Text(
                                    text = "Precio Objetivo (Bs.):",
                                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold)
                                )

                                Spacer(modifier = Modifier.height(6.dp))

                                // Free-form target price input
                                OutlinedTextField(
                                    value = targetPriceInput,
                                    onValueChange = { targetPriceInput = it },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .testTag("target_price_input"),
                                    singleLine = true,
                                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = MaterialTheme.colorScheme.primary,
                                        unfocusedBorderColor = MaterialTheme.colorScheme.outline
                                    ),
                                    placeholder = {
                                        Text("0.00")
                                    },
                                    prefix = {
                                        Text("Bs. ", fontWeight = FontWeight.Bold)
                                    }
                                )

                                // The typed text is stored unvalidated. Parsing happens only in
                                // the summary and on save.
                                Spacer(modifier = Modifier.height(8.dp))

                                // Quick preset steps relative to the current rate
                                Text(
                                    text = "Sugerencias rápidas:",
                                    style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                
                                Spacer(modifier = Modifier.height(4.dp))
                                
                                // FlowRow moves the preset chips to a new line when the dialog is
                                // too narrow for all five.
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    // There are four upward steps and one downward step, shown in
                                    // this order.
                                    val quickSteps = listOf(0.5, 1.0, 2.0, 5.0, -1.0)
                                    quickSteps.forEach { stepAmt ->
                                        val calculated = (latestPrice + stepAmt).coerceAtLeast(1.0)
                                        // Kotlin's Double toString gives "+0.5 Bs." and "+1.0 Bs."
                                        // for positive steps. The negative step already carries
                                        // its own minus sign, giving "-1.0 Bs.".
                                        val labelTxt = if (stepAmt > 0) "+${stepAmt} Bs." else "${stepAmt} Bs."
                                        // calculated is the current price plus the step, floored
                                        // at 1.0. Example: 36.40 with -1.0 gives 35.40, while 1.50
                                        // with -1.0 gives 0.50, which is raised to 1.0.
                                        Surface(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(8.dp))
                                                .clickable {
                                                    // The preset overwrites whatever was typed, using
                                                    // two decimals with a dot so the save parsing reads
                                                    // it back exactly.
                                                    targetPriceInput = String.format(Locale.US, "%.2f", calculated)
                                                    // The sign of the step decides the direction: the
                                                    // negative preset selects BELOW_OR_EQUAL and every
                                                    // other preset selects ABOVE_OR_EQUAL.
                                                    if (stepAmt < 0) {
                                                        selectedCondition = AlertCondition.BELOW_OR_EQUAL
                                                    } else {
                                                        selectedCondition = AlertCondition.ABOVE_OR_EQUAL
                                                    }
                                                },
                                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.6f),
                                            border = CardDefaults.outlinedCardBorder(),
                                            shape = RoundedCornerShape(8.dp)
                                        ) {
                                            // The chip shows the step together with the resulting
                                            // price, formatted in the default locale by df. This
                                            // may use different separators from the dot-based text
                                            // it writes into the field.
                                            Text(
                                                text = labelTxt + " (${df.format(calculated)})",
                                                color = MaterialTheme.colorScheme.primary,
                                                style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
                                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                                            )
                                        }
                                    }
                                }

                                // The summary below is recomputed on every recomposition. It uses
                                // the same comma-to-dot parsing as the save button, so it shows
                                // 0.00 exactly when saving would store 0.0.
                                Spacer(modifier = Modifier.height(12.dp))

                                // Summary of the configured alert
                                val targetParsed = targetPriceInput.replace(",", ".").toDoubleOrNull() ?: 0.0
                                // The summary box exists only inside the enabled block, so it
                                // never appears for a disabled alert.
                                Box(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .liquidGlass(
                                            shape = RoundedCornerShape(12.dp),
                                            isDark = isDark,
                                            glowTint = Color(0xFF10B981),
                                            backgroundAlpha = 0.5f,
                                            borderWidth = 1.dp
                                        )
                                        .padding(10.dp)
                                ) {
                                    // The bell emoji and the sentence sit side by side and are
                                    // vertically centered.
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text("🔔", fontSize = 16.sp)
                                        Spacer(modifier = Modifier.width(8.dp))
                                        // The sentence combines the currency's display name, the
                                        // condition's symbol and the parsed target. The extra note
                                        // for USD and EUR is display text only; this composable
                                        // performs no monitoring itself.
                                        Text(
                                            text = "Recibirás una alerta cuando ${currentCurrency.displayName} esté ${selectedCondition.symbol} ${df.format(targetParsed)} Bs.${
                                                if (currentCurrency == CurrencyType.USD || currentCurrency == CurrencyType.EUR) {
                                                    " (Monitorea tanto la tasa vigente como la tasa oficial BCV de mañana/próxima)."
                                                } else {
                                                    ""
                                                }
                                            }",
                                            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp),
                                            color = Color(if (isDark) 0xFF34D399 else 0xFF065F46)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // Spacing above the test button, which stays visible whether or not the alert is
                // enabled.
                Spacer(modifier = Modifier.height(14.dp))

                // Test the notification system button
                OutlinedButton(
                    onClick = onTestNotification,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("test_alert_notification_button"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // Decorative icon without a content description, matching the other icons in
                    // the dialog.
                    Icon(
                        Icons.Default.Alarm,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(modifier = Modifier.width(6.dp))
                    // The button calls onTestNotification directly. It neither saves the edits nor
                    // closes the dialog.
                    Text("Probar notificación del sistema")
                }
            }
        }
    )
}
