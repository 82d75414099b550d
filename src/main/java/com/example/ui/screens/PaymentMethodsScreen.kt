/*
 * Lists saved payment methods, lets the user add, edit and delete them, and copies their details
 * to the clipboard together with the calculator's current conversion. PaymentMethodsScreen
 * collects the method list and the calculator inputs from the ViewModel. It recomputes the
 * conversion only when one of those inputs changes and passes it to the entity's two formatting
 * methods. A single nullable editing state replaces the list with PaymentMethodForm. The form
 * edits its own copy and hands it back through onSave, where an id of 0 chooses between adding and
 * updating. Deleting goes straight to the ViewModel without asking.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.local.PaymentMethodEntity
import com.example.data.model.VenezuelanBanks
import com.example.ui.theme.LiquidAmbientBackground
import com.example.ui.theme.LiquidGlassCard
import com.example.ui.theme.SlateSubtitleLight
import com.example.ui.theme.SlateTitleLight
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextWhite
import com.example.ui.viewmodel.TasaYaViewModel

/**
 * Tipos que entiende PaymentMethodEntity.formatForClipboard, con su nombre visible.
 */
private val paymentTypes = listOf(
    "PAGO_MOVIL" to "Pago Móvil",
    "TRANSFERENCIA" to "Transferencia",
    "ZELLE" to "Zelle",
    "PAYPAL" to "PayPal",
    "BINANCE" to "Binance",
    "ZINLI" to "Zinli"
)

/**
 * Pestaña "Métodos": lista de métodos de pago guardados, formulario para agregar y editar,
 * eliminar y copiar al portapapeles en formato de chat o limpio para la app del banco.
 * Ambas copias llevan la conversión actual de la calculadora.
 */
@Composable
fun PaymentMethodsScreen(
    vm: TasaYaViewModel,
    isDark: Boolean,
    modifier: Modifier = Modifier
) {
    val paymentMethods by vm.paymentMethods.collectAsState()
    val rates by vm.ratesState.collectAsState()
    val inputAmount by vm.inputAmount.collectAsState()
    val sourceCurrency by vm.sourceCurrency.collectAsState()
    val targetCurrency by vm.targetCurrency.collectAsState()
    val rateMode by vm.selectedRateMode.collectAsState()
    // The conversion is recomputed only when one of these five keys changes. For example, editing
    // the amount in the calculator produces a new conversion, while recomposing for a list change
    // reuses the cached one.
    val conversion = remember(rates, inputAmount, sourceCurrency, targetCurrency, rateMode) {
        vm.calculateConversion(rates, inputAmount, sourceCurrency, targetCurrency, rateMode)
    }

    // Both are read during composition and captured by copy below, so the click handlers never
    // look them up again.
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current
    // null: formulario cerrado; un id 0 es un método nuevo, cualquier otro se actualiza.
    var editing by remember { mutableStateOf<PaymentMethodEntity?>(null) }

    val titleColor = if (isDark) TextWhite else SlateTitleLight
    val subtitleColor = if (isDark) TextMuted else SlateSubtitleLight

    // Shared by all the copy buttons. A toast is shown after every copy, whichever format was
    // used.
    fun copy(text: String) {
        clipboard.setText(AnnotatedString(text))
        Toast.makeText(context, "Copiado al portapapeles", Toast.LENGTH_SHORT).show()
    }

    LiquidAmbientBackground(modifier = modifier.fillMaxSize(), isDark = isDark) {
        // Copied into a local val so that the null check smart-casts. editing is a delegated var
        // and cannot be smart-cast directly.
        val form = editing
        if (form != null) {
            // The form replaces the whole list instead of appearing over it. The LazyColumn leaves
            // composition meanwhile, so its scroll position is lost and the list reopens at the
            // top.
            PaymentMethodForm(
                initial = form,
                titleColor = titleColor,
                onDismiss = { editing = null },
                onSave = { saved ->
                    if (saved.id == 0L) vm.addPaymentMethod(saved) else vm.updatePaymentMethod(saved)
                    editing = null
                }
            )
        } else Column(modifier = Modifier.fillMaxSize().padding(16.dp).testTag("payment_methods_screen")) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Métodos de Pago 💳", color = titleColor, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    Text("Copia tus datos con el monto de la calculadora", color = subtitleColor, style = MaterialTheme.typography.bodySmall)
                }
                // Opens the form on a fresh entity with an empty title and Pago Móvil preselected.
                // All other fields take the entity's defaults.
                Button(onClick = { editing = PaymentMethodEntity(title = "", type = "PAGO_MOVIL") }) {
                    Icon(Icons.Default.Add, contentDescription = null)
                    Text("Agregar")
                }
            }

            // This message shows above the LazyColumn, which is still composed and, with no items,
            // fills the remaining height with nothing.
            if (paymentMethods.isEmpty()) {
                Text(
                    "Aún no tienes métodos de pago guardados.",
                    color = subtitleColor,
                    modifier = Modifier.padding(top = 24.dp)
                )
            }

            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Keying by id lets LazyColumn keep each card's identity through deletions and
                // reordering. The ids must be unique within the list, because LazyColumn does not
                // accept duplicate keys.
                items(paymentMethods, key = { it.id }) { pm ->
                    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), isDark = isDark) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Text(pm.title, color = titleColor, fontWeight = FontWeight.Bold)
                            // A type missing from paymentTypes is shown as its raw code instead of
                            // a display name.
                            Text(
                                "${paymentTypes.firstOrNull { it.first == pm.type }?.second ?: pm.type} · ${pm.currency}",
                                color = subtitleColor,
                                style = MaterialTheme.typography.bodySmall
                            )
                            // The bank line appears only when bankName is set, and shows the code
                            // in brackets. Any blank entries are dropped, so a transfer with no
                            // phone number shows no empty line.
                            listOf(
                                if (pm.bankName.isNotBlank()) "${pm.bankName} (${pm.bankCode})" else "",
                                pm.idDocument, pm.phoneNumber, pm.accountNumber, pm.accountHolder, pm.emailOrNote
                            ).filter { it.isNotBlank() }.forEach { Text(it, color = titleColor, style = MaterialTheme.typography.bodyMedium) }
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Both copy actions use the conversion computed above, so after
                                // changing the calculator the copied text shows the new amount.
                                TextButton(onClick = { copy(pm.formatForClipboard(conversion)) }) { Text("Copiar") }
                                TextButton(onClick = { copy(pm.formatCleanForBankApp(conversion)) }) { Text("Copiar para banco") }
                                TextButton(onClick = { editing = pm }) { Text("Editar") }
                                TextButton(onClick = { vm.deletePaymentMethod(pm) }) { Text("Eliminar") }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Un solo formulario para agregar y editar, en lugar de la lista: copia los campos de initial y
 * conserva su id.
 */
@Composable
private fun PaymentMethodForm(
    initial: PaymentMethodEntity,
    titleColor: Color,
    onDismiss: () -> Unit,
    onSave: (PaymentMethodEntity) -> Unit
) {
    // pm is remembered without a key on initial. This is enough because the form leaves
    // composition whenever editing becomes null, so each opening starts again from its own
    // initial.
    var pm by remember { mutableStateOf(initial) }
    var bankMenuOpen by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).testTag("payment_method_form"),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The heading checks initial.id rather than pm.id. The form never changes the id anyway.
        Text(
            if (initial.id == 0L) "Nuevo método de pago" else "Editar método de pago",
            color = titleColor,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
        )
        OutlinedTextField(value = pm.title, onValueChange = { pm = pm.copy(title = it) }, label = { Text("Nombre") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Exactly one known type can be chosen. An entity whose type is not in paymentTypes
            // keeps it, with no chip selected, until another chip is tapped.
            paymentTypes.forEach { (type, label) ->
                FilterChip(selected = pm.type == type, onClick = { pm = pm.copy(type = type) }, label = { Text(label) })
            }
        }
        // The currency is free text and is saved exactly as typed.
        OutlinedTextField(value = pm.currency, onValueChange = { pm = pm.copy(currency = it) }, label = { Text("Moneda") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Box {
            OutlinedButton(onClick = { bankMenuOpen = true }) {
                Text(if (pm.bankCode.isBlank()) "Elegir banco" else "${pm.bankCode} - ${pm.bankName}")
            }
            DropdownMenu(expanded = bankMenuOpen, onDismissRequest = { bankMenuOpen = false }) {
                // Picking a bank sets code and name together so the two stay paired, then closes
                // the menu.
                VenezuelanBanks.list.forEach { bank ->
                    DropdownMenuItem(
                        text = { Text(bank.displayLabel()) },
                        onClick = {
                            pm = pm.copy(bankCode = bank.code, bankName = bank.name)
                            bankMenuOpen = false
                        }
                    )
                }
            }
        }
        OutlinedTextField(value = pm.idDocument, onValueChange = { pm = pm.copy(idDocument = it) }, label = { Text("Cédula / RIF") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = pm.phoneNumber, onValueChange = { pm = pm.copy(phoneNumber = it) }, label = { Text("Teléfono") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = pm.accountNumber, onValueChange = { pm = pm.copy(accountNumber = it) }, label = { Text("Número de cuenta") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = pm.accountHolder, onValueChange = { pm = pm.copy(accountHolder = it) }, label = { Text("Titular") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = pm.emailOrNote, onValueChange = { pm = pm.copy(emailOrNote = it) }, label = { Text("Correo / Nota") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the title is required. onSave gets pm as typed, not trimmed, with the id it
            // started with, which the caller uses to choose between add and update.
            Button(onClick = { onSave(pm) }, enabled = pm.title.isNotBlank()) { Text("Guardar") }
            TextButton(onClick = onDismiss) { Text("Cancelar") }
        }
    }
}
