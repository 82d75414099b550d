/*
 * Builds a quote receipt from the calculator's current conversion and shows it in an editable
 * dialog. The composable reads the view model's flows and gets amounts from calculateConversion.
 * It picks the non-VES side as the receipt currency, applies the optional discount, then applies
 * optional IVA on the discounted subtotal, and recomputes all of it on every recomposition. The
 * resulting QuoteReceiptData feeds the on-screen preview and both share buttons, so what is shared
 * matches what is shown. PercentRow pairs a switch with a percent field that appears only while
 * the switch is on.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.example.data.local.PaymentMethodEntity
import com.example.data.model.CurrencyType
import com.example.ui.viewmodel.TasaYaViewModel
import com.example.util.NumberFormatUtil
import com.example.util.QuoteReceiptData
import com.example.util.QuoteReceiptGenerator
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tarjeta de Cotización: arma un QuoteReceiptData con la conversión actual de la calculadora,
 * muestra el texto del comprobante y lo comparte como texto o como imagen.
 */
@Composable
fun QuoteReceiptModal(
    viewModel: TasaYaViewModel,
    isDark: Boolean,
    onDismiss: () -> Unit
) {
    // Each collected flow triggers recomposition when it emits, which reruns the whole calculation
    // below, so the receipt follows the calculator while the dialog stays open.
    val rates by viewModel.ratesState.collectAsState()
    val selectedMode by viewModel.selectedRateMode.collectAsState()
    val inputAmount by viewModel.inputAmount.collectAsState()
    val source by viewModel.sourceCurrency.collectAsState()
    val target by viewModel.targetCurrency.collectAsState()
    val customRateCurrency by viewModel.customRateCurrency.collectAsState()
    val paymentMethods by viewModel.paymentMethods.collectAsState()
    val context = LocalContext.current

    // Número y momento del comprobante: fijos mientras el modal está abierto.
    val now = remember { Date() }
    // The format uses 24-hour time with seconds, so two receipts differ only if they are opened in
    // different seconds; two modals opened in the same second get the same number.
    val receiptId = remember { SimpleDateFormat("yyMMdd-HHmmss", Locale.US).format(now) }

    // Form fields live only in this composition: closing the dialog discards them, and reopening
    // starts again from these defaults, with 10 and 16 prefilled but both switches off.
    var clientName by remember { mutableStateOf("") }
    var concept by remember { mutableStateOf("") }
    var includeDiscount by remember { mutableStateOf(false) }
    var discountText by remember { mutableStateOf("10") }
    var includeIva by remember { mutableStateOf(false) }
    var ivaText by remember { mutableStateOf("16") }
    var paymentMethod by remember { mutableStateOf<PaymentMethodEntity?>(null) }
    var note by remember { mutableStateOf("") }

    val conversion = viewModel.calculateConversion(rates, inputAmount, source, target, selectedMode, customRateCurrency)

    // The receipt is written in the foreign currency side of the conversion; VES to VES stays in VES.
    val sourceIsVes = source == CurrencyType.VES
    // USD to VES takes the amount from conversion.sourceAmount at sourceRateInVes; VES to USD
    // takes conversion.targetAmount at targetRateInVes, so the receipt currency is USD either way.
    val divisaType = if (sourceIsVes) target else source
    // CUSTOM is replaced by the configured custom currency only for the printed currency; the rate
    // lookup and the rate label below still use divisaType.
    val divisa = if (divisaType == CurrencyType.CUSTOM) customRateCurrency else divisaType
    val divisaAmount = if (sourceIsVes) conversion.targetAmount else conversion.sourceAmount
    // VES to VES gives divisaType VES and a rate of 1, so baseVes equals the foreign-side amount
    // itself.
    val rateApplied = if (divisaType == CurrencyType.VES) 1.0 else if (sourceIsVes) conversion.targetRateInVes else conversion.sourceRateInVes
    val baseVes = divisaAmount * rateApplied
    // This is null when ratesState has no entry for the currency; the value date then prints as an
    // empty string, and getDynamicTitle receives null.
    val divisaRate = rates.firstOrNull { it.currency == divisaType }

    // Worked example with 100 USD at 40: baseVes is 4000. A 10% discount takes off 400 VES and 10
    // USD, leaving subtotals of 3600 and 90. 16% IVA on those subtotals adds 576 and 14.4, for
    // totals of 4176 VES and 104.4 USD.
    val discountPercent = if (includeDiscount) NumberFormatUtil.parseAmount(discountText) else 0.0
    val discountVes = baseVes * discountPercent / 100.0
    val discountDivisa = divisaAmount * discountPercent / 100.0
    val subtotalVes = baseVes - discountVes
    val subtotalDivisa = divisaAmount - discountDivisa
    // The IVA percent is parsed even while IVA is off, so the data carries the typed percent
    // alongside includeIva false, whereas the discount percent drops to 0 when its switch is off.
    val ivaPercent = NumberFormatUtil.parseAmount(ivaText)
    val ivaVes = if (includeIva) subtotalVes * ivaPercent / 100.0 else 0.0
    val ivaDivisa = if (includeIva) subtotalDivisa * ivaPercent / 100.0 else 0.0

    // dateStr and timeStr come from the same remembered instant as receiptId, so all three agree
    // for as long as the dialog is open.
    val data = QuoteReceiptData(
        receiptId = receiptId,
        dateStr = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now),
        timeStr = SimpleDateFormat("hh:mm a", Locale.US).format(now),
        clientName = clientName,
        concept = concept,
        sourceAmount = divisaAmount,
        sourceCurrency = divisa,
        baseVesAmount = baseVes,
        rateApplied = rateApplied,
        rateTypeLabel = "${divisaType.displayName} · ${selectedMode.getDynamicTitle(divisaRate)}",
        valueDate = divisaRate?.getFormattedDate(selectedMode) ?: "",
        includeDiscount = includeDiscount,
        discountPercent = discountPercent,
        discountAmountVes = discountVes,
        discountAmountDivisa = discountDivisa,
        subtotalAfterDiscountVes = subtotalVes,
        subtotalAfterDiscountDivisa = subtotalDivisa,
        includeIva = includeIva,
        ivaPercent = ivaPercent,
        ivaAmountVes = ivaVes,
        ivaAmountDivisa = ivaDivisa,
        finalTotalVes = subtotalVes + ivaVes,
        finalTotalDivisa = subtotalDivisa + ivaDivisa,
        paymentMethod = paymentMethod,
        additionalNote = note
    )

    AlertDialog(
        onDismissRequest = onDismiss,
        // With the platform's default width the window is measured at the preferred dialog width
        // and again at the width it is given; where those differ, the text fields change size on
        // every pass and never settle. The dialog keeps its own width and margin instead.
        properties = DialogProperties(usePlatformDefaultWidth = false),
        modifier = Modifier.padding(horizontal = 24.dp).testTag("quote_receipt_modal"),
        title = { Text("Tarjeta de Cotización") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = clientName, onValueChange = { clientName = it },
                    label = { Text("Cliente") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("receipt_client_input")
                )
                OutlinedTextField(
                    value = concept, onValueChange = { concept = it },
                    label = { Text("Concepto") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().testTag("receipt_concept_input")
                )
                // The tag argument yields receipt_discount_switch and receipt_discount_input here,
                // and the matching iva tags on the next line.
                PercentRow("Descuento", includeDiscount, { includeDiscount = it }, discountText, { discountText = it }, "discount")
                PercentRow("IVA", includeIva, { includeIva = it }, ivaText, { ivaText = it }, "iva")
                // The whole payment section is hidden when no methods are stored; the Ninguno chip
                // clears the selection back to null.
                if (paymentMethods.isNotEmpty()) {
                    Text("Método de pago", style = MaterialTheme.typography.labelMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = paymentMethod == null, onClick = { paymentMethod = null }, label = { Text("Ninguno") })
                        // Chips match by id, so the highlight survives the flow re-emitting the
                        // list with new objects, while paymentMethod keeps the instance captured
                        // at the tap.
                        paymentMethods.forEach { pm ->
                            FilterChip(
                                selected = paymentMethod?.id == pm.id,
                                onClick = { paymentMethod = pm },
                                label = { Text(pm.title) },
                                modifier = Modifier.testTag("receipt_payment_${pm.id}")
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = note, onValueChange = { note = it },
                    label = { Text("Nota adicional") },
                    modifier = Modifier.fillMaxWidth().testTag("receipt_note_input")
                )
                // The preview text is built from the same data object that both share actions
                // receive.
                Text(
                    QuoteReceiptGenerator.buildFormattedText(data),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.testTag("receipt_preview")
                )
            }
        },
        confirmButton = {
            Row {
                TextButton(
                    onClick = { QuoteReceiptGenerator.shareTextQuote(context, data) },
                    modifier = Modifier.testTag("share_text_button")
                ) { Text("Texto") }
                // Only the image share takes isDark; the text share does not depend on the theme.
                TextButton(
                    onClick = { QuoteReceiptGenerator.shareImageQuote(context, data, isDark) },
                    modifier = Modifier.testTag("share_image_button")
                ) { Text("Imagen") }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        }
    )
}

/**
 * Shows a switch, a label and, while checked, a decimal percent field, and passes each keystroke
 * through filterInputAmount before it reaches the caller's state. Unchecking only hides the field
 * while the text stays with the caller, so switching it back on shows the earlier value.
 */
@Composable
private fun PercentRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    percent: String,
    onPercentChange: (String) -> Unit,
    tag: String
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.testTag("receipt_${tag}_switch"))
        Text(label)
        if (checked) {
            OutlinedTextField(
                value = percent,
                onValueChange = { onPercentChange(NumberFormatUtil.filterInputAmount(it)) },
                label = { Text("%") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.testTag("receipt_${tag}_input")
            )
        }
    }
}
