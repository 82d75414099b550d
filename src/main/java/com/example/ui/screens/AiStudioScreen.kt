/*
 * Builds the AI advice screen from a header showing the day's scan count, a tab row that picks one
 * of three panels, and a dialog shown when scans run out. The invoice and payment panels each read
 * their own state flow from TasaYaViewModel and render Idle, Loading, Error or Success; the chat
 * reads a message list and a loading flag. Those two scan panels get an image through
 * rememberImagePicker and hand the Bitmap, together with onOutOfScans, to the view model; that
 * callback is the only way the out-of-scans dialog opens. Results leave through the callbacks that
 * load the calculator, open the receipt or go to payment methods.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.model.CurrencyType
import com.example.data.remote.gemini.FinancialChatMessage
import com.example.ui.theme.LiquidAmbientBackground
import com.example.ui.theme.LiquidGlassCard
import com.example.ui.theme.SlateSubtitleLight
import com.example.ui.theme.SlateTitleLight
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextWhite
import com.example.ui.viewmodel.AiScanUiState
import com.example.ui.viewmodel.TasaYaViewModel
import com.example.util.NumberFormatUtil
import com.example.util.StartIoAdsManager

/**
 * Asesoría IA: lector de facturas, escáner de pagos y chat financiero, todo local.
 * Como pestaña se muestra con isDrawerMode = false; dentro de AiAssistantModal con true, y
 * entonces el botón de volver cierra el modal.
 * Cada escaneo gasta uno de los escaneos diarios (aiTokens); sin escaneos se ofrece el video
 * de recompensa, cuyo premio pasa por claimRewardedBonus y su espera entre videos.
 */
@Composable
fun AiStudioScreen(
    vm: TasaYaViewModel,
    onBack: () -> Unit,
    onLoadAmountIntoCalculator: (amount: Double, currency: CurrencyType) -> Unit,
    onOpenQuoteReceipt: () -> Unit,
    onNavigateToPaymentMethods: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
    initialSubTab: AiStudioSubTab = AiStudioSubTab.INVOICE_OCR,
    isDrawerMode: Boolean = false
) {
    val context = LocalContext.current
    // Collected as state so the header count updates as soon as a scan or a reward changes
    // aiTokens.
    val aiTokens by vm.aiTokens.collectAsState()
    var selectedSubTab by remember { mutableStateOf(initialSubTab) }
    // Set to true only through onOutOfScans and back to false by the dialog's dismiss and Cerrar
    // actions.
    var showOutOfScans by remember { mutableStateOf(false) }
    // Texto con el resultado del último video de recompensa, mostrado en la oferta.
    var rewardMessage by remember { mutableStateOf<String?>(null) }
    // Clears the last reward text first, so reopening the offer never shows a message from an
    // earlier video. This lambda is passed to the invoice and payment panels.
    val onOutOfScans = { rewardMessage = null; showOutOfScans = true }

    val titleColor = if (isDark) TextWhite else SlateTitleLight
    val subtitleColor = if (isDark) TextMuted else SlateSubtitleLight

    LiquidAmbientBackground(modifier = modifier.fillMaxSize(), isDark = isDark) {
        Column(modifier = Modifier.fillMaxSize().testTag("ai_studio_screen")) {
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // In drawer mode the same onBack closes the modal, so only the icon and its
                // description change.
                IconButton(onClick = onBack) {
                    Icon(
                        if (isDrawerMode) Icons.Default.Close else Icons.Default.ArrowBack,
                        contentDescription = if (isDrawerMode) "Cerrar" else "Volver",
                        tint = titleColor
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Asesoría IA ✨", color = titleColor, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold))
                    Text("Escaneos disponibles hoy: $aiTokens", color = subtitleColor, style = MaterialTheme.typography.bodySmall)
                }
            }
            // The selected index is the enum ordinal, so tabs must be laid out in entries order
            // for the indicator to sit under the chosen tab, which the forEach below keeps.
            TabRow(selectedTabIndex = selectedSubTab.ordinal) {
                AiStudioSubTab.entries.forEach { tab ->
                    Tab(
                        selected = tab == selectedSubTab,
                        onClick = { selectedSubTab = tab },
                        text = { Text(tab.title) },
                        icon = { Icon(tab.icon, contentDescription = null) }
                    )
                }
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp)) {
                // Only the selected panel is composed; switching tabs drops the others, along with
                // any remember state inside them, such as a typed payment message.
                when (selectedSubTab) {
                    AiStudioSubTab.INVOICE_OCR -> InvoiceOcrPart(vm, isDark, onOutOfScans, onLoadAmountIntoCalculator, onOpenQuoteReceipt)
                    AiStudioSubTab.PAYMENT_SCAN -> PaymentScanPart(vm, isDark, onOutOfScans, onNavigateToPaymentMethods)
                    AiStudioSubTab.FINANCIAL_CHAT -> FinancialChatPart(vm, isDark, onLoadAmountIntoCalculator, onNavigateToPaymentMethods)
                }
            }
        }
    }

    if (showOutOfScans) {
        // Dismissing or tapping Cerrar hides the dialog without a video. The confirm button does
        // nothing when findActivity finds no Activity; otherwise the video runs and, once the
        // reward is earned, claimRewardedBonus reports through its callback whether the bonus was
        // granted, false for example when videos come too close together.
        AlertDialog(
            onDismissRequest = { showOutOfScans = false },
            title = { Text("Sin escaneos disponibles") },
            text = {
                Column {
                    Text("Usaste tus escaneos gratuitos de hoy. Mira un video corto y recibe +5 escaneos.")
                    // Filled by the claimRewardedBonus callback while the dialog stays open, so
                    // the outcome shows under the offer text.
                    rewardMessage?.let { Text(it, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
                }
            },
            confirmButton = {
                Button(onClick = {
                    val activity = context.findActivity() ?: return@Button
                    StartIoAdsManager.showRewardedAdVideo(
                        activity = activity,
                        onRewardEarned = {
                            vm.claimRewardedBonus { granted ->
                                rewardMessage = if (granted) {
                                    "🎁 ¡Listo! Se añadieron 5 escaneos."
                                } else {
                                    "⏳ Recompensa no otorgada: espera unos segundos antes de otro video."
                                }
                            }
                        }
                    )
                }) { Text("Ver video (+5)") }
            },
            dismissButton = {
                TextButton(onClick = { showOutOfScans = false }) { Text("Cerrar") }
            }
        )
    }
}

/**
 * Unwraps ContextWrapper layers through baseContext until one is an Activity; a chain that ends in
 * a context that is not a wrapper yields null.
 */
private fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    // Every Activity is a ContextWrapper, so the loop condition never ends the walk before the
    // Activity check.
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}

/**
 * Selector de imagen de la galería (GetContent con tipo de imagen); la imagen elegida se decodifica a
 * Bitmap y se entrega a onBitmap.
 */
@Composable
private fun rememberImagePicker(onBitmap: (Bitmap) -> Unit): () -> Unit {
    val context = LocalContext.current
    // GetContent hands back a null Uri when the user cancels, which skips the decode and the
    // callback.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri?.let { picked ->
            val bitmap = context.contentResolver.openInputStream(picked)?.use { BitmapFactory.decodeStream(it) }
            // The use block closes the stream after decoding. openInputStream or decodeStream can
            // return null, for example for a file that is not a decodable image; then onBitmap is
            // not called and no scan starts here.
            if (bitmap != null) onBitmap(bitmap)
        }
    }
    return { launcher.launch("image/*") }
}

/**
 * Shows the invoice scan flow: pick an image, then render whatever vm.invoiceScanState holds.
 */
@Composable
private fun InvoiceOcrPart(
    vm: TasaYaViewModel,
    isDark: Boolean,
    onOutOfScans: () -> Unit,
    onLoadAmountIntoCalculator: (Double, CurrencyType) -> Unit,
    onOpenQuoteReceipt: () -> Unit
) {
    val state by vm.invoiceScanState.collectAsState()
    // The bitmap goes to vm.scanInvoice along with onOutOfScans, the hook that opens the parent's
    // out-of-scans dialog.
    val pickImage = rememberImagePicker { bitmap -> vm.scanInvoice(bitmap, onOutOfScans) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Toma o elige una foto nítida de la factura para leer comercio, fecha, IVA y total.")
        Button(onClick = pickImage, modifier = Modifier.fillMaxWidth()) { Text("Seleccionar imagen de factura") }

        when (val s = state) {
            is AiScanUiState.Idle -> {}
            is AiScanUiState.Loading -> LoadingRow("Leyendo factura…")
            is AiScanUiState.Error -> ResultCard(isDark) {
                Text("⚠️ ${s.message}", color = Color(0xFFEF4444))
                // Reintentar only resets the invoice state through the view model; a new scan
                // still needs another image pick.
                TextButton(onClick = { vm.resetInvoiceScan() }) { Text("Reintentar") }
            }
            is AiScanUiState.Success -> {
                val r = s.data
                // The currency code read from the invoice becomes a CurrencyType, used both for
                // the total's symbol and for the calculator load below.
                val currency = CurrencyType.fromCode(r.detectedCurrency)
                ResultCard(isDark) {
                    // Blank fields either fall back to a fixed label, as here, or are left out, as
                    // in the lines below.
                    Text(r.detectedMerchantName.ifBlank { "Comercio no detectado" }, fontWeight = FontWeight.Bold)
                    if (r.receiptNumber.isNotBlank()) Text("Factura N°: ${r.receiptNumber}")
                    if (r.date.isNotBlank()) Text("Fecha: ${r.date}")
                    Text("Moneda: ${r.detectedCurrency}")
                    Text("Subtotal: ${NumberFormatUtil.formatNumber(r.subtotalAmount)}")
                    // IVA and discount lines appear only when their flags are set, each showing
                    // the percent with formatFlexible and the amount with formatNumber.
                    if (r.hasIva) Text("IVA (${NumberFormatUtil.formatFlexible(r.ivaPercent)}%): ${NumberFormatUtil.formatNumber(r.ivaAmount)}")
                    if (r.hasDiscount) Text("Descuento (${NumberFormatUtil.formatFlexible(r.discountPercent)}%): ${NumberFormatUtil.formatNumber(r.discountAmount)}")
                    Text("Total: ${currency.symbol} ${NumberFormatUtil.formatNumber(r.totalAmount)}", fontWeight = FontWeight.Bold)
                    r.detectedItems.forEach { item ->
                        Text("• ${item.description} x${NumberFormatUtil.formatFlexible(item.quantity)}: ${NumberFormatUtil.formatNumber(item.totalPrice)}")
                    }
                    if (r.reasoning.isNotBlank()) Text(r.reasoning, style = MaterialTheme.typography.bodySmall)
                }
                // Sends the raw total rather than the formatted text, so the calculator receives a
                // number such as 125.5 together with the detected currency.
                Button(onClick = { onLoadAmountIntoCalculator(r.totalAmount, currency) }, modifier = Modifier.fillMaxWidth()) {
                    Text("Cargar total en la calculadora")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onOpenQuoteReceipt) { Text("Abrir recibo") }
                    OutlinedButton(onClick = { vm.resetInvoiceScan() }) { Text("Nuevo escaneo") }
                }
            }
        }
    }
}

/**
 * Payment scan panel: a pasted message goes through scanPaymentMessage and a screenshot through
 * scanPaymentReceipt, and both results arrive in vm.paymentScanState.
 */
@Composable
private fun PaymentScanPart(
    vm: TasaYaViewModel,
    isDark: Boolean,
    onOutOfScans: () -> Unit,
    onNavigateToPaymentMethods: () -> Unit
) {
    val state by vm.paymentScanState.collectAsState()
    // Held only in this composable, so the typed text is lost when another sub-tab is selected.
    var message by remember { mutableStateOf("") }
    val pickImage = rememberImagePicker { bitmap -> vm.scanPaymentReceipt(bitmap, onOutOfScans) }

    Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(
            value = message,
            onValueChange = { message = it },
            label = { Text("Pega el mensaje o SMS del pago") },
            modifier = Modifier.fillMaxWidth().testTag("payment_message_input"),
            minLines = 3
        )
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled for an empty or whitespace-only message; the text is sent untrimmed.
            Button(onClick = { vm.scanPaymentMessage(message, onOutOfScans) }, enabled = message.isNotBlank()) { Text("Analizar mensaje") }
            OutlinedButton(onClick = pickImage) { Text("Escanear captura") }
        }

        when (val s = state) {
            is AiScanUiState.Idle -> {}
            is AiScanUiState.Loading -> LoadingRow("Analizando pago…")
            is AiScanUiState.Error -> ResultCard(isDark) {
                Text("⚠️ ${s.message}", color = Color(0xFFEF4444))
                // Resets only the payment state; the pasted message stays in the field for another
                // try.
                TextButton(onClick = { vm.resetPaymentScan() }) { Text("Reintentar") }
            }
            is AiScanUiState.Success -> {
                val r = s.data
                ResultCard(isDark) {
                    // Type, status, bank and amount always show; the optional fields below are
                    // skipped when blank.
                    Text("${r.paymentType} · ${r.status}", fontWeight = FontWeight.Bold)
                    Text("Banco: ${r.bankName}")
                    if (r.referenceNumber.isNotBlank()) Text("Referencia: ${r.referenceNumber}")
                    Text("Monto: ${NumberFormatUtil.formatNumber(r.amount)} ${r.currency}")
                    if (r.phoneNumber.isNotBlank()) Text("Teléfono: ${r.phoneNumber}")
                    if (r.idDocument.isNotBlank()) Text("Cédula/RIF: ${r.idDocument}")
                    if (r.senderOrReceiver.isNotBlank()) Text("Titular: ${r.senderOrReceiver}")
                    if (r.date.isNotBlank()) Text("Fecha: ${r.date}")
                    if (r.confidenceNote.isNotBlank()) Text(r.confidenceNote, style = MaterialTheme.typography.bodySmall)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onNavigateToPaymentMethods) { Text("Ir a Métodos de Pago") }
                    OutlinedButton(onClick = { vm.resetPaymentScan() }) { Text("Nuevo análisis") }
                }
            }
        }
    }
}

/**
 * Chat panel: lists vm.financialChatMessages, shows a typing row while isChatLoading is true, and
 * sends prompts through sendFinancialChatMessage.
 */
@Composable
private fun FinancialChatPart(
    vm: TasaYaViewModel,
    isDark: Boolean,
    onLoadAmountIntoCalculator: (Double, CurrencyType) -> Unit,
    onNavigateToPaymentMethods: () -> Unit
) {
    val messages by vm.financialChatMessages.collectAsState()
    val isLoading by vm.isChatLoading.collectAsState()
    var prompt by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize()) {
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The hint item shows only before the first message.
            if (messages.isEmpty()) {
                item {
                    Text("Pregúntame por tasas, conversiones, IGTF o códigos de bancos, o escribe tus datos de Pago Móvil para guardarlos.")
                }
            }
            // Items are keyed by message id, so ids must be unique, since LazyColumn rejects
            // duplicate keys.
            items(messages, key = { it.id }) { msg -> ChatBubble(msg, isDark, onLoadAmountIntoCalculator, onNavigateToPaymentMethods) }
            if (isLoading) item { LoadingRow("Escribiendo…") }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = prompt,
                onValueChange = { prompt = it },
                placeholder = { Text("Escribe tu consulta…") },
                modifier = Modifier.weight(1f).testTag("chat_input")
            )
            // Sends the trimmed text, then clears the field. The button is disabled while a reply
            // is loading, so this panel starts only one request at a time.
            IconButton(
                onClick = {
                    vm.sendFinancialChatMessage(prompt.trim())
                    prompt = ""
                },
                enabled = prompt.isNotBlank() && !isLoading
            ) {
                Icon(Icons.Default.Send, contentDescription = "Enviar")
            }
        }
    }
}

/**
 * Renders one chat message as a card, aligned to the end for the user and to the start for
 * replies, with optional quick actions under the text.
 */
@Composable
private fun ChatBubble(
    msg: FinancialChatMessage,
    isDark: Boolean,
    onLoadAmountIntoCalculator: (Double, CurrencyType) -> Unit,
    onNavigateToPaymentMethods: () -> Unit
) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (msg.isUserMessage) Arrangement.End else Arrangement.Start) {
        // Cards take 85% of the row width; only user messages get the amber glow, and replies pass
        // null.
        LiquidGlassCard(modifier = Modifier.fillMaxWidth(0.85f), isDark = isDark, glowTint = if (msg.isUserMessage) Color(0xFFF59E0B) else null) {
            Column(modifier = Modifier.padding(12.dp)) {
                // Las respuestas marcan negritas con **; aquí se muestran como texto plano.
                Text(msg.text.replace("**", ""))
                // Copied to a local val so the null check below smart-casts it for use inside the
                // onClick lambda.
                val amount = msg.quickActionAmount
                if (!msg.isUserMessage && amount != null) {
                    // Falls back to USD when the reply gives an amount without a currency code.
                    val currency = CurrencyType.fromCode(msg.quickActionCurrency ?: "USD")
                    TextButton(onClick = { onLoadAmountIntoCalculator(amount, currency) }) {
                        Text("Cargar ${NumberFormatUtil.formatFlexible(amount)} ${currency.code} en la calculadora")
                    }
                }
                // Shown for any message with isPaymentSaved set, with a shortcut to the payment
                // methods screen.
                if (msg.isPaymentSaved) {
                    Text("✅ Método de pago guardado", fontWeight = FontWeight.Bold, color = Color(0xFF10B981))
                    TextButton(onClick = onNavigateToPaymentMethods) { Text("Ver en Métodos de Pago") }
                }
            }
        }
    }
}

/**
 * Spinner plus caption, shared by the scan panels and the chat's typing row.
 */
@Composable
private fun LoadingRow(text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CircularProgressIndicator(modifier = Modifier.padding(4.dp))
        Text(text)
    }
}

/**
 * Card wrapper for scan results; content runs in a ColumnScope with 4 dp between lines.
 */
@Composable
private fun ResultCard(isDark: Boolean, content: @Composable ColumnScope.() -> Unit) {
    LiquidGlassCard(modifier = Modifier.fillMaxWidth(), isDark = isDark) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp), content = content)
    }
}
