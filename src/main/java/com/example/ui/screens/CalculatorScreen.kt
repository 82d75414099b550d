/*
 * Builds the home tab as one scrolling column of cards, all driven by flows collected from
 * TasaYaViewModel: the rate list, the today/tomorrow mode selector, the calculator, the
 * agreed-rate editor and the BCV versus USDT comparison. The conversion and comparison results are
 * not stored. They are recomputed from the collected state on every recomposition, so any flow
 * change redraws them. User input goes straight back to the view model through its setters. A
 * local flag opens the AI assistant modal, whose amount callback feeds the calculator.
 */
package com.example.ui.screens

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.data.model.CurrencyType
import com.example.ui.components.AiAssistantModal
import com.example.ui.components.RateModeSelector
import com.example.ui.viewmodel.TasaYaViewModel
import com.example.util.NumberFormatUtil
import com.example.util.StartIoAdsManager
import com.example.util.VenezuelanNumberVisualTransformation

/**
 * Pestaña "Inicio & Cotizaciones": tasas, selector hoy/mañana, calculadora, tasa pactada,
 * comparación BCV/USDT y acceso al asistente IA. Todo el estado vive en TasaYaViewModel.
 */
@Composable
fun CalculatorScreen(
    viewModel: TasaYaViewModel,
    isDark: Boolean,
    onOpenQuoteReceipt: () -> Unit,
    onNavigateToPayments: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Each collectAsState subscription triggers recomposition on change, which keeps the
    // conversion and comparison below current.
    val rates by viewModel.ratesState.collectAsState()
    val selectedMode by viewModel.selectedRateMode.collectAsState()
    val rememberDefault by viewModel.rememberDefaultMode.collectAsState()
    val inputAmount by viewModel.inputAmount.collectAsState()
    val source by viewModel.sourceCurrency.collectAsState()
    val target by viewModel.targetCurrency.collectAsState()
    val isCustomRateEnabled by viewModel.isCustomRateEnabled.collectAsState()
    val customRateInput by viewModel.customRateInput.collectAsState()
    val customRateCurrency by viewModel.customRateCurrency.collectAsState()
    // isRefreshing only gates the USDT refresh button further down.
    val isRefreshing by viewModel.isRefreshing.collectAsState()

    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Local UI state only; it resets when the screen leaves composition.
    var showAiModal by remember { mutableStateOf(false) }

    // Null when the list has no USD entry, and passed to RateModeSelector as is.
    val usdRate = rates.firstOrNull { it.currency == CurrencyType.USD }
    // Recomputed on each composition from the current rates, amount, currencies, mode and custom
    // rate currency; the result carries the formatted strings used below.
    val conversion = viewModel.calculateConversion(rates, inputAmount, source, target, selectedMode, customRateCurrency)
    // Depends only on the rates and the mode, not on the typed amount; its usdAmount appears in
    // the comparison card's title.
    val comparison = viewModel.calculateComparisonQuote(rates, selectedMode)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp)
            .testTag("calculator_screen")
    ) {
        // Tasas del día (o de la fecha valor próxima, según el modo)
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Rows follow the order of the rates list exactly as the view model emits it.
                rates.forEach { rate ->
                    val sign = if (rate.changePercent >= 0) "+" else ""
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("rate_row_${rate.currency.code}"),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text("${rate.currency.flag} ${rate.currency.displayName}", fontWeight = FontWeight.Bold)
                            // Date and rate both depend on selectedMode, so switching mode changes
                            // what each row shows.
                            Text(rate.getFormattedDate(selectedMode), style = MaterialTheme.typography.bodySmall)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text(rate.formattedRate(selectedMode), fontWeight = FontWeight.Bold)
                            Text("$sign${NumberFormatUtil.formatNumber(rate.changePercent)}%", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        // Mode and the remember-default choice are both read from and written to the view model.
        RateModeSelector(
            selectedMode = selectedMode,
            usdRate = usdRate,
            rememberDefault = rememberDefault,
            onModeSelected = { viewModel.setRateMode(it) },
            onToggleRemember = { viewModel.toggleRememberDefault(it) },
            isDark = isDark
        )

        // Calculadora
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The field holds the raw string from the view model; the visual transformation
                // changes only how digits look, not what setInputAmount receives.
                OutlinedTextField(
                    value = inputAmount,
                    onValueChange = { viewModel.setInputAmount(it) },
                    label = { Text("Monto") },
                    singleLine = true,
                    visualTransformation = VenezuelanNumberVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth().testTag("amount_input")
                )
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Presets replace the amount through applyPreset; tags use the whole part, so
                    // 1.0 becomes preset_1 and 500.0 becomes preset_500.
                    listOf(1.0, 10.0, 20.0, 50.0, 100.0, 500.0).forEach { preset ->
                        SuggestionChip(
                            onClick = { viewModel.applyPreset(preset) },
                            label = { Text(NumberFormatUtil.formatFlexible(preset)) },
                            modifier = Modifier.testTag("preset_${preset.toLong()}")
                        )
                    }
                }
                Text("De", style = MaterialTheme.typography.labelMedium)
                // A tap only calls the setter; the highlighted chip follows the source flow once
                // it updates.
                CurrencyChips(selected = source, tagPrefix = "source") { viewModel.setSourceCurrency(it) }
                // The swap happens in the view model; both chip rows then recompose from the new
                // source and target.
                IconButton(onClick = { viewModel.swapCurrencies() }, modifier = Modifier.testTag("swap_button")) {
                    Icon(Icons.Filled.SwapVert, contentDescription = "Intercambiar monedas")
                }
                Text("A", style = MaterialTheme.typography.labelMedium)
                CurrencyChips(selected = target, tagPrefix = "target") { viewModel.setTargetCurrency(it) }

                // Resultado
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The codes shown come from effectiveSourceCode and effectiveTargetCode on
                        // the result, not directly from the selected chips.
                        Text("${conversion.formattedSource} ${conversion.effectiveSourceCode} =", modifier = Modifier.testTag("result_source"))
                        Text(
                            "${conversion.formattedTarget} ${conversion.effectiveTargetCode}",
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.testTag("result_target")
                        )
                        Text(conversion.formattedReferenceRate, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("result_reference"))
                    }
                    // Copies conversion.toClipboardText from the same result object displayed
                    // beside the button.
                    IconButton(
                        onClick = { clipboard.setText(AnnotatedString(conversion.toClipboardText())) },
                        modifier = Modifier.testTag("copy_result_button")
                    ) {
                        Icon(Icons.Filled.ContentCopy, contentDescription = "Copiar resultado")
                    }
                }
            }
        }

        // Tasa pactada
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Toggling only shows or hides the editor; the label follows isCustomRateEnabled.
                OutlinedButton(onClick = { viewModel.toggleCustomRate() }, modifier = Modifier.testTag("custom_rate_toggle")) {
                    Text(if (isCustomRateEnabled) "Ocultar Tasa Pactada" else "Tasa Pactada (PAR)")
                }
                if (isCustomRateEnabled) {
                    // Each keystroke goes through setCustomRate; the label names the currency the
                    // rate is quoted in, for example Bs. por USD.
                    OutlinedTextField(
                        value = customRateInput,
                        onValueChange = { viewModel.setCustomRate(it) },
                        label = { Text("Bs. por ${customRateCurrency.code}") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        modifier = Modifier.fillMaxWidth().testTag("custom_rate_input")
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Only USD, EUR and USDT can carry an agreed rate here, unlike the full
                        // CurrencyType list used by the calculator chips.
                        listOf(CurrencyType.USD, CurrencyType.EUR, CurrencyType.USDT).forEach { currency ->
                            FilterChip(
                                selected = customRateCurrency == currency,
                                onClick = { viewModel.setCustomRateCurrency(currency) },
                                label = { Text(currency.code) },
                                modifier = Modifier.testTag("custom_currency_${currency.code}")
                            )
                        }
                    }
                    // The input is parsed again at click time, so the value saved is the one the
                    // field shows when tapped, for example 40.5 saved for the current
                    // customRateCurrency.
                    Button(
                        onClick = { viewModel.saveCustomRate(NumberFormatUtil.parseAmount(customRateInput), customRateCurrency) },
                        // Only a rate above 0, the same rule setCustomRate keeps for a typed rate.
                        enabled = NumberFormatUtil.parseAmount(customRateInput) > 0,
                        modifier = Modifier.testTag("save_custom_rate_button")
                    ) {
                        Text("Guardar Tasa")
                    }
                }
            }
        }

        // Comparación BCV vs USDT
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
            Column(modifier = Modifier.padding(12.dp).testTag("comparison_card")) {
                // The title formats the USD amount with formatFlexible, while the bolívar lines
                // use formatNumber.
                Text("BCV vs USDT (${NumberFormatUtil.formatFlexible(comparison.usdAmount)} USD)", fontWeight = FontWeight.Bold)
                Text("BCV: Bs. ${NumberFormatUtil.formatNumber(comparison.bcvVes)}")
                Text("USDT: Bs. ${NumberFormatUtil.formatNumber(comparison.usdtVes)}", modifier = Modifier.testTag("comparison_usdt"))
                // Both the bolívar difference and the percentage come as computed by
                // calculateComparisonQuote.
                Text(
                    "Diferencia: Bs. ${NumberFormatUtil.formatNumber(comparison.differenceVes)} (${NumberFormatUtil.formatNumber(comparison.percentageDiff)}%)",
                    modifier = Modifier.testTag("comparison_difference")
                )
                // Disabled while isRefreshing, so a refresh in progress cannot start another ad
                // and fetch from this button.
                OutlinedButton(
                    onClick = {
                        // El anuncio va primero; al cerrarse (o si no hay anuncio) se consulta USDT.
                        StartIoAdsManager.showUsdtUpdateAd(context as Activity, onAdFinished = { viewModel.refreshUsdtRate() })
                    },
                    enabled = !isRefreshing,
                    modifier = Modifier.testTag("usdt_refresh_button")
                ) {
                    Text("Actualizar USDT")
                }
            }
        }

        // Only sets showAiModal; the modal itself is composed after the column.
        Button(
            onClick = { showAiModal = true },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp).testTag("open_ai_assistant_button")
        ) {
            Text("Asistente IA")
        }
    }

    if (showAiModal) {
        // The amount callback sets the source currency before applyPreset, so an amount from the
        // assistant, such as 25 EUR, arrives with EUR already selected and then 25 as the amount.
        AiAssistantModal(
            viewModel = viewModel,
            onDismiss = { showAiModal = false },
            onLoadAmountIntoCalculator = { amount, currency ->
                viewModel.setSourceCurrency(currency)
                viewModel.applyPreset(amount)
            },
            onOpenQuoteReceipt = onOpenQuoteReceipt,
            onNavigateToPaymentMethods = onNavigateToPayments,
            isDark = isDark
        )
    }
}

/**
 * Chip row over every CurrencyType, used for both source and target; tagPrefix keeps the test tags
 * apart, as in source_USD and target_USD.
 */
@Composable
private fun CurrencyChips(selected: CurrencyType, tagPrefix: String, onSelect: (CurrencyType) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The chip whose currency equals selected is marked as selected; a tap only reports the
        // choice, and the highlight moves once the caller's state changes.
        CurrencyType.entries.forEach { currency ->
            FilterChip(
                selected = selected == currency,
                onClick = { onSelect(currency) },
                label = { Text("${currency.flag} ${currency.code}") },
                modifier = Modifier.testTag("${tagPrefix}_${currency.code}")
            )
        }
    }
}
