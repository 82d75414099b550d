/*
 * Shows the settings dialog as an accordion of titled sections, one per SettingsAccordionSection
 * entry, composing controls only for the open section. Values come from the view model's state
 * flows, and each control writes back through a view model function. The dialog therefore holds
 * nothing of its own beyond which section is open and the last restore answer. The theme mode is
 * also resolved here into isDark for the rate mode selector, and sectionTitle maps each section to
 * its Spanish header.
 */
package com.example.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CurrencyType
import com.example.data.model.ThemeMode
import com.example.ui.components.RateModeSelector
import com.example.ui.components.SettingsAccordionSection
import com.example.ui.viewmodel.TasaYaViewModel

/**
 * Settings modal: one accordion part per SettingsAccordionSection, at most one open at a time.
 * No billing exists, so the premium part only shows the stored status and restores it; nothing
 * here grants it.
 */
@Composable
fun SettingsModal(
    viewModel: TasaYaViewModel,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Collected state drives both the shown values and the selected chips; a tap only calls the
    // view model, and the chip changes once the matching flow emits.
    val isAdsRemoved by viewModel.isAdsRemoved.collectAsState()
    val notificationPreferences by viewModel.notificationPreferences.collectAsState()
    val selectedRateMode by viewModel.selectedRateMode.collectAsState()
    val rememberDefaultMode by viewModel.rememberDefaultMode.collectAsState()
    val rates by viewModel.ratesState.collectAsState()
    val themeMode by viewModel.themeMode.collectAsState()
    val customRateCurrency by viewModel.customRateCurrency.collectAsState()

    // Opening a part closes the one before; tapping the open part's header closes it.
    var openSection by remember { mutableStateOf<SettingsAccordionSection?>(null) }
    // Null until a restore has answered in this modal.
    var restoredStatus by remember { mutableStateOf<Boolean?>(null) }

    // Only RateModeSelector uses this value; SYSTEM defers to the device's dark setting as read
    // during composition.
    val isDark = when (themeMode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = modifier.testTag("settings_modal"),
        title = { Text("Ajustes y Preferencias", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // Headers follow the enum's declaration order. A new entry gets a header
                // automatically, but it also needs a branch in the when below and a title in
                // sectionTitle.
                SettingsAccordionSection.entries.forEach { section ->
                    val isOpen = openSection == section
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { openSection = if (isOpen) null else section }
                            .padding(vertical = 12.dp)
                            .testTag("settings_section_${section.name}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = sectionTitle(section),
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                        )
                        Icon(
                            imageVector = if (isOpen) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = null
                        )
                    }

                    // Closed sections compose nothing, so their controls and any state those
                    // controls remember exist only while the section is open.
                    if (isOpen) {
                        Column(
                            modifier = Modifier.padding(bottom = 12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            when (section) {
                                SettingsAccordionSection.PREMIUM_NO_ADS -> {
                                    Text(
                                        if (isAdsRemoved) {
                                            "Anuncios eliminados: disfrutas de la app sin publicidad."
                                        } else {
                                            "Anuncios activos: no hay una compra Sin Anuncios en este dispositivo."
                                        }
                                    )
                                    // The callback stores whatever restorePurchases answers.
                                    // restoredStatus is remembered at the modal level, so the
                                    // message survives closing and reopening this section until
                                    // the dialog itself leaves composition.
                                    OutlinedButton(
                                        onClick = { viewModel.restorePurchases { restored -> restoredStatus = restored } },
                                        modifier = Modifier.testTag("restore_purchases_button")
                                    ) {
                                        Text("Restaurar compras")
                                    }
                                    // Before any answer nothing appears here; afterwards the
                                    // message stands apart from the isAdsRemoved text above, which
                                    // follows its own flow.
                                    restoredStatus?.let { restored ->
                                        Text(
                                            text = if (restored) {
                                                "Compra restaurada: Sin Anuncios activo."
                                            } else {
                                                "No se encontraron compras para restaurar."
                                            },
                                            color = MaterialTheme.colorScheme.primary
                                        )
                                    }
                                }

                                SettingsAccordionSection.NOTIFICATIONS -> {
                                    // The method reference hands the view model's function to the
                                    // switches directly, so each change goes straight to
                                    // updateNotificationPreferences.
                                    NotificationPreferenceSwitches(
                                        preferences = notificationPreferences,
                                        onUpdate = viewModel::updateNotificationPreferences
                                    )
                                }

                                SettingsAccordionSection.RATE_MODE -> {
                                    // Only the USD rate is passed, or null when rates has no USD
                                    // entry.
                                    RateModeSelector(
                                        selectedMode = selectedRateMode,
                                        usdRate = rates.firstOrNull { it.currency == CurrencyType.USD },
                                        rememberDefault = rememberDefaultMode,
                                        onModeSelected = viewModel::setRateMode,
                                        onToggleRemember = viewModel::toggleRememberDefault,
                                        isDark = isDark
                                    )
                                }

                                SettingsAccordionSection.APPEARANCE -> {
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Creates one chip per ThemeMode entry, with tags such as
                                        // settings_theme_DARK; choosing DARK or LIGHT also changes
                                        // isDark above on the next recomposition.
                                        ThemeMode.entries.forEach { mode ->
                                            FilterChip(
                                                selected = themeMode == mode,
                                                onClick = { viewModel.setThemeMode(mode) },
                                                label = { Text(mode.iconLabel) },
                                                modifier = Modifier.testTag("settings_theme_${mode.name}")
                                            )
                                        }
                                    }
                                }

                                SettingsAccordionSection.DEFAULT_CURRENCY -> {
                                    Text(
                                        "Moneda en la que se expresa tu tasa pactada.",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                    // Only these three convert; setCustomRateCurrency ignores any other.
                                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                        // Tags use the currency code, for example
                                        // settings_currency_USD, and selection compares against
                                        // the stored custom currency.
                                        listOf(CurrencyType.USD, CurrencyType.EUR, CurrencyType.USDT).forEach { currency ->
                                            FilterChip(
                                                selected = customRateCurrency == currency,
                                                onClick = { viewModel.setCustomRateCurrency(currency) },
                                                label = { Text("${currency.flag} ${currency.code}") },
                                                modifier = Modifier.testTag("settings_currency_${currency.code}")
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A divider is drawn after every section, the last one included.
                    HorizontalDivider()
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        }
    )
}

/**
 * A when used as an expression over an enum must be exhaustive, so a new SettingsAccordionSection
 * entry fails to compile until it gets a title here.
 */
private fun sectionTitle(section: SettingsAccordionSection): String = when (section) {
    SettingsAccordionSection.PREMIUM_NO_ADS -> "Sin Anuncios (PRO)"
    SettingsAccordionSection.NOTIFICATIONS -> "Notificaciones"
    SettingsAccordionSection.RATE_MODE -> "Cotización Hoy / Mañana"
    SettingsAccordionSection.APPEARANCE -> "Apariencia"
    SettingsAccordionSection.DEFAULT_CURRENCY -> "Moneda de Tasa Pactada"
}
