/*
 * Reads text from a bitmap with ML Kit's on-device text recognizer, then turns that text into an
 * invoice result or a payment-receipt result using regular expressions. It also answers finance
 * questions with fixed replies chosen by keyword. Image scans run extractTextFromBitmap first and
 * then hand the text to parseInvoiceFromText or parsePaymentMessage. Text that is already in hand
 * goes straight to the parser. detectBank and parseNumericAmount are shared by both parsers and by
 * the assistant. The one piece of state is the recognizer client, which is built on first use and
 * kept for the life of the instance.
 */
package com.example.data.repository

import android.graphics.Bitmap
import com.example.data.local.PaymentMethodEntity
import com.example.data.remote.gemini.FinancialAssistantReply
import com.example.data.remote.gemini.FinancialChatMessage
import com.example.data.remote.gemini.InvoiceScanResult
import com.example.data.remote.gemini.PaymentMessageScanResult
import com.example.data.remote.gemini.ScannedItem
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class LocalScannerRepository {
    /**
     * Built lazily, on the first extractTextFromBitmap call, and then reused for every later
     * image.
     */
    private val textRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /**
     * Turns ML Kit's callback-based task into a suspend call. It returns the whole recognized text
     * as one string, with lines separated by line breaks, or rethrows the recognizer's exception
     * to the caller.
     */
    suspend fun extractTextFromBitmap(bitmap: Bitmap): String {
        return withContext(Dispatchers.Default) {
            suspendCancellableCoroutine { continuation ->
                try {
                    // Rotation 0 means the bitmap is read exactly as it is oriented, so a sideways
                    // photo has to be rotated before it is passed in.
                    val image = InputImage.fromBitmap(bitmap, 0)
                    textRecognizer.process(image)
                        .addOnSuccessListener { visionText ->
                            continuation.resume(visionText.text)
                        }
                        .addOnFailureListener { exception ->
                            continuation.resumeWithException(exception)
                        }
                } catch (e: Exception) {
                    // A failure while building the image or submitting the task is thrown
                    // synchronously, before any listener exists. Resuming here keeps the coroutine
                    // from waiting forever.
                    continuation.resumeWithException(e)
                }
            }
        }
    }

    /**
     * Runs OCR and the invoice parser, and wraps the outcome in a Result. Any exception becomes a
     * failure with a Spanish message that carries the cause's localized message. Blank text is not
     * a failure: it comes back as a success with the "Documento no legible" result.
     */
    suspend fun scanInvoiceOrReceipt(
        bitmap: Bitmap,
        ratesContext: String = ""
    ): Result<InvoiceScanResult> = withContext(Dispatchers.Default) {
        try {
            val rawText = extractTextFromBitmap(bitmap)
            val parsed = parseInvoiceFromText(rawText)
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(Exception("No se pudo leer la imagen localmente: ${e.localizedMessage ?: "Error desconocido"}"))
        }
    }

    /**
     * Same flow as scanInvoiceOrReceipt, but the recognized text goes to the payment-message
     * parser instead.
     */
    suspend fun scanPaymentReceiptImage(
        bitmap: Bitmap,
        ratesContext: String = ""
    ): Result<PaymentMessageScanResult> = withContext(Dispatchers.Default) {
        try {
            val rawText = extractTextFromBitmap(bitmap)
            val parsed = parsePaymentMessage(rawText)
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(Exception("No se pudo procesar la captura de pago: ${e.localizedMessage ?: "Error desconocido"}"))
        }
    }

    /**
     * Parses text the caller already has, with no OCR step, so it does not suspend. A parser
     * exception is returned unchanged as a failure.
     */
    fun scanPaymentMessage(
        rawText: String,
        ratesContext: String = ""
    ): Result<PaymentMessageScanResult> {
        return try {
            val parsed = parsePaymentMessage(rawText)
            Result.success(parsed)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Always returns success. The reply comes from the keyword-driven assistant below.
     */
    fun askFinancialAssistant(
        userPrompt: String,
        chatHistory: List<FinancialChatMessage>,
        ratesContext: String
    ): Result<FinancialAssistantReply> {
        val reply = generateFaqAssistantReply(userPrompt, chatHistory, ratesContext)
        return Result.success(reply)
    }

    // --- LOCAL OCR PARSING LOGIC ---

    fun parseInvoiceFromText(rawText: String): InvoiceScanResult {
        // Blank or whitespace-only text returns early with only the merchant name, reasoning and
        // raw text set. Every other field keeps the constructor's defaults.
        if (rawText.isBlank()) {
            return InvoiceScanResult(
                detectedMerchantName = "Documento no legible",
                reasoning = "La imagen no contiene texto claro. Intenta con mejor iluminación o enfoque.",
                rawText = rawText
            )
        }

        // These trimmed, non-empty lines feed the merchant-name and line-item steps. The number,
        // date and total searches run on the whole raw text instead, and their whitespace classes
        // can cross line breaks.
        val lines = rawText.lines().map { it.trim() }.filter { it.isNotEmpty() }
        
        // 1. EXTRACT MERCHANT NAME
        // Usually the first few lines that do not contain technical terms (RIF, Factura, Fecha)
        var merchantName = ""
        // Only the first six lines are considered. The first one with at least 3 characters, none
        // of the listed words as substrings, and not made only of digits, spaces and symbols is
        // taken. For example, with "RIF J-123" then "SUPER LA ESQUINA", the second line wins.
        for (line in lines.take(6)) {
            val upper = line.uppercase(Locale.ROOT)
            if (!upper.contains("RIF") && !upper.contains("SENIAT") && !upper.contains("FACTURA") && 
                !upper.contains("CONTROL") && !upper.contains("FECHA") && !upper.contains("HORA") &&
                !(Regex("^[\\d\\s\\W]+$").matches(upper)) &&
                merchantName.isBlank() && line.length >= 3) {
                merchantName = line
                break
            }
        }
        // If no line qualifies, the first line is used even if it holds one of the excluded words.
        if (merchantName.isBlank() && lines.isNotEmpty()) {
            merchantName = lines.first()
        }

        // 2. EXTRACT INVOICE / CONTROL NUMBER
        val invoiceRegex = Regex("(?:FACTURA|FACT|NRO|N°|NO|CONTROL|DOC)[:\\s\\.]*([A-Za-z0-9\\-]{3,20})", RegexOption.IGNORE_CASE)
        // Takes the first hit anywhere in the text and captures 3 to 20 letters, digits or hyphens
        // after the keyword. It is empty when nothing matches.
        var receiptNumber = invoiceRegex.find(rawText)?.groupValues?.getOrNull(1)?.trim() ?: ""

        // 3. EXTRACT DATE (DD/MM/YYYY or DD-MM-YYYY)
        val dateRegex = Regex("\\b(\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4})\\b")
        val dateMatch = dateRegex.find(rawText)
        // The first day-month-year group separated by "/" or "-" is kept exactly as written, with
        // no range check. With none, today's date is formatted as dd/MM/yyyy in the device locale.
        var detectedDate = dateMatch?.groupValues?.getOrNull(1) ?: SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date())

        // 4. DETECT CURRENCY
        var detectedCurrency = "VES"
        // Any "$", "USD" or "DOLARES" is tested before the euro markers, so text with both symbols
        // is reported as USD. VES is the default when neither appears.
        if (rawText.contains("$") || rawText.contains("USD", ignoreCase = true) || rawText.contains("DOLARES", ignoreCase = true)) {
            detectedCurrency = "USD"
        } else if (rawText.contains("€") || rawText.contains("EUR", ignoreCase = true) || rawText.contains("EUROS", ignoreCase = true)) {
            detectedCurrency = "EUR"
        }

        // 5. EXTRACT TOTALS (SUBTOTAL AND IVA)
        var baseAmount = 0.0
        var hasIva = false
        var ivaAmount = 0.0
        // 16 is used whenever an IVA line gives no percentage of its own, and also when no IVA
        // line exists at all.
        var ivaRate = 16.0
        var totalAmount = 0.0

        // Keywords for Total
        val totalRegex = Regex("(?<!SUB[ -])\\b(?:TOTAL|TOTAL A PAGAR|TOTAL GENERAL|MONTO TOTAL|TOTAL BS|TOTAL USD)[:\\s\\.\\$]*([\\d\\.,]+)", RegexOption.IGNORE_CASE)
        // "SUBTOTAL" is skipped because \b fails between its B and T. The lookbehind skips "SUB
        // TOTAL" and "SUB-TOTAL". For "SUB TOTAL 100,00 … TOTAL 116,00", the total is 116.0. If
        // "TOTAL" is followed by a word, the regex backtracks to the longer keywords, such as
        // "TOTAL A PAGAR".
        totalRegex.find(rawText)?.let {
            totalAmount = parseNumericAmount(it.groupValues[1])
        }

        // Keywords for Subtotal
        val subtotalRegex = Regex("(?:SUBTOTAL|SUB-TOTAL|SUB TOTAL|BASE IMPONIBLE|BASE IMP|MONTO NETO)[:\\s\\.\\$]*([\\d\\.,]+)", RegexOption.IGNORE_CASE)
        subtotalRegex.find(rawText)?.let {
            baseAmount = parseNumericAmount(it.groupValues[1])
        }

        // Keywords for IVA
        val ivaRegex = Regex("(?:IVA|I\\.V\\.A\\.|IMPUESTO)\\s*(?:\\(?(\\d{1,2})%\\)?)?[:\\s\\.\\$]*([\\d\\.,]+)", RegexOption.IGNORE_CASE)
        // Finding the keyword sets hasIva even if the amount then parses to 0. An absent
        // percentage group yields an empty string, which falls back to 16. "IVA (16%) 16,00" gives
        // rate 16.0 and amount 16.0.
        ivaRegex.find(rawText)?.let {
            hasIva = true
            ivaRate = it.groupValues.getOrNull(1)?.let { pct -> 
                if (pct.isNotBlank()) pct.toDoubleOrNull() ?: 16.0 else 16.0
            } ?: 16.0
            ivaAmount = parseNumericAmount(it.groupValues[2])
        }

        // If total is zero, try to guess the highest numeric value on the receipt as total
        if (totalAmount <= 0.0) {
            // The three alternatives match dot-thousands with comma decimals, comma-thousands with
            // dot decimals, or any number with exactly two decimals. Values that are not positive,
            // or are a billion or more, are dropped.
            val numbers = Regex("\\b\\d{1,3}(?:\\.\\d{3})*(?:,\\d{2})|\\b\\d{1,3}(?:,\\d{3})*(?:\\.\\d{2})|\\b\\d+[\\.,]\\d{2}\\b")
                .findAll(rawText)
                .map { parseNumericAmount(it.value) }
                .filter { it > 0.0 && it < 1_000_000_000 }
                .toList()
            if (numbers.isNotEmpty()) {
                // Takes the largest value, so "5,00 … 12,50" gives 12.5.
                totalAmount = numbers.maxOrNull() ?: 0.0
            }
        }

        if (baseAmount <= 0.0 && totalAmount > 0.0) {
            // Derives the base from the total. It is the total minus IVA when an IVA amount was
            // found, so total 116 and IVA 16 give 100. Otherwise the base equals the total.
            baseAmount = if (hasIva && ivaAmount > 0.0) totalAmount - ivaAmount else totalAmount
        }

        // 6. EXTRACT LINE ITEMS
        val items = mutableListOf<ScannedItem>()
        // A line is an item when it has a 3 to 35 character description, an optional quantity with
        // an optional "x", and an amount at the end. For example, "Harina PAN 5,00" gives
        // description "Harina PAN", quantity 1 and total 5.0. The description is lazy, so "Martillo
        // 2 x 30,00" gives description "Martillo", quantity 2 and total 30.0.
        val linePattern = Regex("^([A-Za-zÁÉÍÓÚáéíóúñÑ0-9\\s\\.\\-]{3,35}?)\\s+(?:(\\d+[\\.,]?\\d*)\\s*[xX]?\\s+)?([\\d\\.,]+)$")
        
        // Every trimmed line is tested on its own. Descriptions containing TOTAL, IVA or BASE
        // anywhere are skipped, so summary lines are not listed as items.
        lines.forEach { line ->
            val match = linePattern.find(line)
            if (match != null) {
                val desc = match.groupValues[1].trim()
                val upperDesc = desc.uppercase(Locale.ROOT)
                // Exclude technical line descriptions
                if (!upperDesc.contains("TOTAL") && !upperDesc.contains("SUBTOTAL") && 
                    !upperDesc.contains("IVA") && !upperDesc.contains("BASE")) {
                    // A missing quantity group is an empty string, which parses to null and
                    // becomes 1.0. A comma quantity like "1,5" becomes 1.5.
                    val qty = match.groupValues.getOrNull(2)?.replace(",", ".")?.toDoubleOrNull() ?: 1.0
                    val total = parseNumericAmount(match.groupValues[3])
                    if (total > 0.0) {
                        // Divides only when the quantity is above 1. "Martillo 2 x 30,00" gives a
                        // unit price of 15.0, while a quantity of 0.5 or 0 keeps the unit price
                        // equal to the total, with no division by zero.
                        val unitPrice = if (qty > 1.0) total / qty else total
                        items.add(
                            ScannedItem(
                                description = desc,
                                quantity = qty,
                                unitPrice = unitPrice,
                                totalPrice = total
                            )
                        )
                    }
                }
            }
        }

        // The merchant name is cut to 50 characters. The reasoning message depends only on whether
        // a positive total was found, and the raw text is returned alongside the parsed fields.
        return InvoiceScanResult(
            detectedMerchantName = merchantName.take(50),
            receiptNumber = receiptNumber,
            date = detectedDate,
            detectedCurrency = detectedCurrency,
            subtotalAmount = baseAmount,
            hasIva = hasIva || ivaAmount > 0.0,
            ivaPercent = ivaRate,
            ivaAmount = ivaAmount,
            totalAmount = totalAmount,
            detectedItems = items,
            reasoning = if (totalAmount > 0.0) "Procesado localmente con éxito mediante OCR On-Device ⚡" else "Revisa los campos extraídos",
            rawText = rawText
        )
    }

    /**
     * Each field is taken on its own from the first match in the whole text, so fields can come
     * from different parts of a message. Missing fields become empty strings, 0.0, or the current
     * date. The status is always "APROBADO" and is never read from the text.
     */
    fun parsePaymentMessage(rawText: String): PaymentMessageScanResult {
        val upper = rawText.uppercase(Locale.ROOT)
        
        // 1. EXTRACT BANK
        val (bankName, _) = detectBank(rawText)
        
        // 2. EXTRACT REFERENCE/APPROVAL NUMBER
        val referenceRegex = Regex("(?:REF(?:ERENCIA)?|NRO|N°|NUMERO|OPERACION|OPERACIÓN|COMPROBANTE|APROBACION|APROBACIÓN|ID)[:\\s\\.]*([A-Za-z0-9]{6,16})", RegexOption.IGNORE_CASE)
        // A labelled reference is 6 to 16 letters or digits after the label, matched
        // case-insensitively. "Ref: 012345678" gives "012345678".
        var referenceNumber = referenceRegex.find(rawText)?.groupValues?.getOrNull(1)?.trim() ?: ""
        if (referenceNumber.isBlank()) {
            // Find standalone numbers with 6 to 12 digits
            val standaloneNumber = Regex("\\b(\\d{6,12})\\b").findAll(rawText).map { it.groupValues[1] }.firstOrNull {
                // The fallback skips numbers starting with 04 or 02 and numbers of 10 or 11
                // digits, the shapes shared with phone numbers. Given "04141234567" and "987654",
                // it takes "987654".
                !it.startsWith("04") && !it.startsWith("02") && it.length != 10 && it.length != 11
            }
            if (standaloneNumber != null) {
                referenceNumber = standaloneNumber
            }
        }

        // 3. EXTRACT CURRENCY
        var detectedCurrency = "VES"
        // There is no euro branch here. Any text without a dollar marker, Zelle or "DOLARES" is
        // treated as VES.
        if (upper.contains("USD") || upper.contains("ZELLE") || upper.contains("$") || upper.contains("DOLARES")) {
            detectedCurrency = "USD"
        }

        // 4. EXTRACT AMOUNT
        val amountRegex = Regex("(?:MONTO|IMPORTE|TOTAL|BS\\.?|VES|\\$|USD)[:\\s\\.]*([\\d\\.,]+)", RegexOption.IGNORE_CASE)
        var detectedAmount = 0.0
        // The first label followed by digits wins. For "Monto: Bs. 1.250,50", "MONTO" fails
        // because "Bs." sits between it and the digits. The search then matches at "Bs." and
        // yields 1250.5.
        amountRegex.find(rawText)?.let {
            detectedAmount = parseNumericAmount(it.groupValues[1])
        }
        if (detectedAmount <= 0.0) {
            // Unlike the invoice fallback, this takes the first decimal-looking number in the
            // text, not the largest.
            val fallbackAmountRegex = Regex("\\b\\d{1,3}(?:\\.\\d{3})*(?:,\\d{2})\\b|\\b\\d{1,3}(?:,\\d{3})*(?:\\.\\d{2})\\b|\\b\\d+[\\.,]\\d{2}\\b")
            fallbackAmountRegex.find(rawText)?.let {
                detectedAmount = parseNumericAmount(it.value)
            }
        }

        // 5. EXTRACT RECIPIENT PHONE
        val phoneRegex = Regex("\\b(04\\d{2}[\\s\\-]?\\d{3}[\\s\\-]?\\d{4}|04\\d{9})\\b")
        // Accepts a Venezuelan mobile number, with 04 plus two digits, written with optional space
        // or hyphen groups. The separators are removed, so "0414-123-4567" becomes "04141234567".
        val detectedPhone = phoneRegex.find(rawText)?.groupValues?.getOrNull(1)?.replace(Regex("[\\s\\-]"), "") ?: ""

        // 6. EXTRACT RECIPIENT ID DOCUMENT (V-, E-, J-, G-)
        val docRegex = Regex("\\b([VEJG][\\-\\s]?\\d{6,9})\\b", RegexOption.IGNORE_CASE)
        // The result is uppercased and has spaces removed, but hyphens are kept. So "v 12345678"
        // gives "V12345678", and "v-12345678" gives "V-12345678".
        val detectedIdDoc = docRegex.find(rawText)?.groupValues?.getOrNull(1)?.uppercase(Locale.ROOT)?.replace(" ", "") ?: ""

        // 7. BENEFICIARY NAME
        // The name takes spaces but no line break, so it ends with its line. Keywords are whole
        // words, and a bare "DE" is only tried when no labelled name is found, so "desde Banesco"
        // or "Banco de Venezuela" does not win over a "Titular:" line.
        val nameRegex = Regex("\\b(?:BENEFICIARIO|DESTINO|TITULAR|NOMBRE|A NOMBRE DE|PARA|ENVIADO A)[:\\s]+([A-Za-zÁÉÍÓÚáéíóúñÑ ]{3,35})", RegexOption.IGNORE_CASE)
        val nameMatch = nameRegex.find(rawText) ?: Regex("\\bDE[:\\s]+([A-Za-zÁÉÍÓÚáéíóúñÑ ]{3,35})", RegexOption.IGNORE_CASE).find(rawText)
        // Trailing spaces from the capture are trimmed. The name is empty when neither pattern
        // matches.
        val beneficiaryName = nameMatch?.groupValues?.getOrNull(1)?.trim() ?: ""

        // 8. DATE
        val dateRegex = Regex("\\b(\\d{1,2}[/-]\\d{1,2}[/-]\\d{2,4}(?:\\s+\\d{1,2}:\\d{2}(?::\\d{2})?(?:\\s*[AaPp][Mm])?)?)\\b")
        // Accepts the same date shape as the invoice parser, optionally followed by a time with
        // minutes, optional seconds and an optional AM/PM. The fallback is the current date and
        // time as dd/MM/yyyy HH:mm.
        val detectedDate = dateRegex.find(rawText)?.groupValues?.getOrNull(1) ?: SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())

        // 9. TYPE
        val paymentType = when {
            upper.contains("ZELLE") -> "ZELLE"
            // The order decides the type. A detected phone number makes the message PAGO_MOVIL
            // before Binance or transfer keywords are checked, so a Binance receipt that shows a
            // 04 number is typed PAGO_MOVIL.
            upper.contains("PAGO MOVIL") || upper.contains("PAGOMOVIL") || upper.contains("P2P") || detectedPhone.isNotBlank() -> "PAGO_MOVIL"
            upper.contains("BINANCE") || upper.contains("USDT") -> "BINANCE"
            upper.contains("TRANSFERENCIA") || upper.contains("DEBITO") || upper.contains("CREDITO") -> "TRANSFERENCIA"
            else -> "PAGO_MOVIL"
        }

        return PaymentMessageScanResult(
            bankName = bankName,
            referenceNumber = referenceNumber,
            amount = detectedAmount,
            currency = detectedCurrency,
            phoneNumber = detectedPhone,
            idDocument = detectedIdDoc,
            senderOrReceiver = beneficiaryName,
            date = detectedDate,
            status = "APROBADO",
            paymentType = paymentType,
            confidenceNote = "Extracción automática local con OCR & Reconocimiento Financiero On-Device."
        )
    }

    private fun detectBank(text: String): Pair<String, String> {
        // Uppercasing with the root locale keeps the keyword checks independent of the device
        // language.
        val upper = text.uppercase(Locale.ROOT)
        return when {
            // The first matching branch wins. The first bank needs its full name, since the country
            // name alone shows up on other banks' receipts. Four-digit codes match as substrings
            // anywhere, including inside references or amounts. The second value is the code, and
            // it is empty when nothing matched; callers test that emptiness.
            upper.contains("BANCO DE VENEZUELA") || upper.contains("BDV") || upper.contains("0102") -> "Banco de Venezuela" to "0102"
            upper.contains("BANESCO") || upper.contains("0134") -> "Banesco" to "0134"
            upper.contains("MERCANTIL") || upper.contains("0105") -> "Banco Mercantil" to "0105"
            upper.contains("PROVINCIAL") || upper.contains("BBVA") || upper.contains("0108") -> "BBVA Provincial" to "0108"
            upper.contains("BANCAMIGA") || upper.contains("0172") -> "Bancamiga" to "0172"
            upper.contains("BNC") || upper.contains("NACIONAL DE CREDITO") || upper.contains("0191") -> "Banco Nacional de Crédito" to "0191"
            upper.contains("TESORO") || upper.contains("0163") -> "Banco del Tesoro" to "0163"
            upper.contains("BICENTENARIO") || upper.contains("0175") -> "Banco Bicentenario" to "0175"
            upper.contains("BANCARIBE") || upper.contains("0114") -> "Bancaribe" to "0114"
            upper.contains("EXTERIOR") || upper.contains("0115") -> "Banco Exterior" to "0115"
            upper.contains("ZELLE") -> "Zelle" to "ZELLE"
            upper.contains("BINANCE") -> "Binance Pay" to "BINANCE"
            upper.contains("ZINLI") -> "Zinli" to "ZINLI"
            else -> "Banco no especificado" to ""
        }
    }

    /**
     * Removes spaces and "$". When both "," and "." appear, the one that comes last is the decimal
     * separator: "1.234,56" and "1,234.56" both give 1234.56. A lone comma is a decimal, so "12,5"
     * gives 12.5. A lone dot is left as is, so "1.234" gives 1.234.
     */
    private fun parseNumericAmount(raw: String): Double {
        var clean = raw.trim().replace(" ", "").replace("\$", "")
        if (clean.isBlank()) return 0.0
        return try {
            // If we have both comma and dot, we must evaluate their order
            if (clean.contains(",") && clean.contains(".")) {
                val lastC = clean.lastIndexOf(",")
                val lastD = clean.lastIndexOf(".")
                if (lastC > lastD) {
                    // Format is European: 1.234,56
                    clean.replace(".", "").replace(",", ".").toDouble()
                } else {
                    // Format is American: 1,234.56
                    clean.replace(",", "").toDouble()
                }
            } else if (clean.contains(",")) {
                // Venezuelan standard: comma is decimal separator
                clean.replace(",", ".").toDouble()
            } else {
                clean.toDouble()
            }
        } catch (e: Exception) {
            // Any text that still cannot parse, such as "." or "1,234,567" once its commas become
            // dots, returns 0.0. Callers treat 0.0 as "not found" because they test for values
            // above zero.
            0.0
        }
    }

    // --- FAQ CHATBOT ASSISTANT ENGINE ---
    private fun generateFaqAssistantReply(
        userPrompt: String,
        chatHistory: List<FinancialChatMessage>,
        ratesContext: String
    ): FinancialAssistantReply {
        // Intents are tried in a fixed order, and the first one that matches returns a reply. A
        // prompt that matches several intents therefore gets the earliest one, and anything
        // unmatched reaches the rates-plus-FAQ default at the end.
        val promptTrimmed = userPrompt.trim()
        val lower = promptTrimmed.lowercase(Locale.ROOT)

        // 1. Dynamic Conversion Calculation Intent
        // E.g. "cuanto es 35 dolares a bcv", "convertir 50 bolivares", "\$50"
        val calcRegex = Regex("(?:cuanto|cuánto|calcula|calcular|convertir|\\$|monto)?\\s*(?:es|son|de)?\\s*(\\d+[\\.,]?\\d*)\\s*(usd|dolares|dólares|ves|bs|bolivares|bolívares|eur|euros)?", RegexOption.IGNORE_CASE)
        val calcMatch = calcRegex.find(promptTrimmed)
        // Every part of the regex except the number is optional, so it matches the first number in
        // the prompt. The conversion branch fires only when one of the listed keywords also
        // appears. "cuanto es 35 dolares a bcv" gives 35.0 USD, and "convertir 50 bolivares" gives
        // 50.0 VES.
        if (calcMatch != null && (lower.contains("cuanto") || lower.contains("cuánto") || lower.contains("calcul") || lower.contains("convert") || lower.contains("tasa") || lower.contains("bcv") || lower.contains("paralelo") || lower.contains("dolar") || lower.contains("dólar") || lower.contains("euro"))) {
            val amountStr = calcMatch.groupValues[1].replace(",", ".")
            val amount = amountStr.toDoubleOrNull() ?: 0.0
            // The named currency is kept; with none, the amount is read as dollars.
            val currency = when (calcMatch.groupValues[2].lowercase(Locale.ROOT)) {
                "ves", "bs", "bolivares", "bolívares" -> "VES"
                "eur", "euros" -> "EUR"
                else -> "USD"
            }
            // A zero or unparsable amount falls through to the later intents. For example, "tasa"
            // with no usable number ends at the rates reply. The reply places the amount and
            // currency in its quick-action fields.
            if (amount > 0.0) {
                return FinancialAssistantReply(
                    content = "💵 **Cálculo de Conversión Instantánea**:\n\nPara un monto de **${if (currency == "USD") "\$" else ""}$amount $currency**, cotizando con las tasas vigentes:\n\n$ratesContext\n\n💡 *Puedes tocar el botón abajo para cargar este monto directamente a la Calculadora de TasaYa.*",
                    quickActionAmount = amount,
                    quickActionCurrency = currency
                )
            }
        }

        // 2. Greeting Intent
        if (lower.startsWith("hola") || lower.contains("buenas") || lower.contains("buenos dias") || lower.contains("buenas tardes") || lower.contains("buenas noches") || lower.contains("saludos") || lower.contains("que tal") || lower.contains("quien eres") || lower.contains("ayuda")) {
            // This is checked before the storage intent, so "hola, guarda mi pago movil …" gets
            // the greeting. The checks are substring tests, so "ayuda" anywhere in the prompt also
            // triggers this reply.
            return FinancialAssistantReply(
                content = "¡Hola! 👋 Bienvenido a tu **Centro de Ayuda y Asistente Financiero TasaYa** 🇻🇪.\n\nFunciono **100% en tu dispositivo (offline y sin consumir datos)**. Puedes consultarme sobre:\n\n• 📊 **Tasas y Divisas**: Cotización del BCV, Paralelo, Euro y USDT.\n• 🧮 **Cálculos y Vueltos**: Conversión rápida de montos y desglose de cambio.\n• 🧾 **Lector de Facturas y Pagos**: Cómo escanear comprobantes y capturas con OCR local.\n• 🏦 **Códigos Bancarios**: Lista de códigos bancarios de Venezuela (0102, 0134, etc.).\n• 💳 **Guardar Pagos**: Registra tus datos de Pago Móvil escribiéndolos aquí.\n\n¿En qué te puedo orientar hoy?"
            )
        }

        // 3. Payment detail storage intent
        // e.g. "guarda mi pago movil: 04141234567, V-12345678, BDV, Juan Perez"
        if (lower.contains("guarda") || lower.contains("guardar") || lower.contains("pago movil") || lower.contains("pago móvil") || lower.contains("titular") || lower.contains("cuenta") || lower.contains("mi cuenta")) {
            // Accepts 11 straight digits, or 04 plus two digits, one optional separator and 7
            // digits. Unlike the payment parser's pattern, a number split as 0414-123-4567 is not
            // matched here.
            val phoneRegex = Regex("\\b(04\\d{9}|04\\d{2}[\\s\\-]?\\d{7})\\b")
            val extractedPhone = phoneRegex.find(userPrompt)?.value?.replace(Regex("[\\s\\-]"), "") ?: ""
            
            val idRegex = Regex("\\b([VEJG][\\-\\s]?\\d{6,9})\\b", RegexOption.IGNORE_CASE)
            // Same document shape as parsePaymentMessage, taken from the whole match. It is
            // uppercased and has spaces removed, with hyphens kept.
            val extractedId = idRegex.find(userPrompt)?.value?.uppercase(Locale.ROOT)?.replace(" ", "") ?: ""
            
            // The code is what proves a bank was named. An empty code means no bank keyword
            // matched.
            val (bankName, bankCode) = detectBank(userPrompt)
            
            // Keywords are whole words, and "es" or "de" are only tried when no "titular" or "nombre"
            // is found, so "pago movil de Banesco ... titular Juan" gives "Juan". Leading phrases like
            // "que es" are stripped from the capture, and "Mi Cuenta" is used when no name is found.
            val holderRegex = Regex("\\b(?:titular|nombre|a nombre de)[:\\s]+([A-Za-zÁÉÍÓÚáéíóúñÑ\\s]{3,35})", RegexOption.IGNORE_CASE)
            val holderMatch = holderRegex.find(userPrompt) ?: Regex("\\b(?:es|de)[:\\s]+([A-Za-zÁÉÍÓÚáéíóúñÑ\\s]{3,35})", RegexOption.IGNORE_CASE).find(userPrompt)
            val extractedName = holderMatch?.groupValues?.getOrNull(1)?.trim()?.replace(Regex("^(el\\s+nombre\\s+del\\s+titular\\s+que\\s+es|que\\s+es|es|titular)\\s+", RegexOption.IGNORE_CASE), "")?.trim() ?: "Mi Cuenta"

            // At least one of phone, ID or bank must be found. Otherwise the prompt falls through,
            // so "mi cuenta" alone ends at a later intent or the default.
            if (extractedPhone.isNotBlank() || extractedId.isNotBlank() || bankCode.isNotBlank()) {
                // Missing parts are filled with fixed placeholders: the bank falls back to Banco
                // de Venezuela with code 0102, and ID and phone get fixed strings. "guarda mi pago
                // movil 04141234567" gives BDV, 0102, the placeholder ID and holder "Mi Cuenta".
                val finalLabel = "Pago Móvil ${if (bankName != "Banco no especificado") bankName else "BDV"}"
                val resolvedBankName = if (bankName != "Banco no especificado") bankName else "Banco de Venezuela"
                val resolvedBankCode = if (bankCode.isNotBlank()) bankCode else "0102"
                val resolvedId = extractedId.ifBlank { "V-12345678" }
                val resolvedPhone = extractedPhone.ifBlank { "04120000000" }

                // The entity is only built here, not stored. It travels in the reply's
                // paymentMethodToSave field, always with type PAGO_MOVIL and currency VES.
                val newMethod = PaymentMethodEntity(
                    title = finalLabel,
                    type = "PAGO_MOVIL",
                    currency = "VES",
                    bankCode = resolvedBankCode,
                    bankName = resolvedBankName,
                    idDocument = resolvedId,
                    phoneNumber = resolvedPhone,
                    accountNumber = "",
                    accountHolder = extractedName,
                    emailOrNote = ""
                )

                return FinancialAssistantReply(
                    content = "✅ **Datos de Pago Móvil Detectados**:\n\n• **Banco:** ${newMethod.bankName} (${newMethod.bankCode})\n• **Titular:** ${newMethod.accountHolder}\n• **Cédula / RIF:** ${newMethod.idDocument}\n• **Teléfono:** ${newMethod.phoneNumber}\n\nToca el botón **'Guardar Método'** para almacenarlo en tus accesos rápidos y copiarlo con 1 toque al cobrar.",
                    paymentMethodToSave = newMethod
                )
            }
        }

        // 4. Bank Codes Intent
        if (lower.contains("codigo") || lower.contains("código") || lower.contains("bancos") || lower.contains("0102") || lower.contains("0134")) {
            // Because the storage intent runs first, a prompt with "cuenta" and "0102" that yields
            // a bank code gets the storage reply, not this list.
            return FinancialAssistantReply(
                content = "🏦 **Códigos Bancarios de Venezuela (Principales)**:\n\n• **0102** - Banco de Venezuela (BDV)\n• **0134** - Banesco\n• **0105** - Banco Mercantil\n• **0108** - BBVA Provincial\n• **0172** - Bancamiga\n• **0191** - Banco Nacional de Crédito (BNC)\n• **0163** - Banco del Tesoro\n• **0175** - Banco Bicentenario\n• **0114** - Bancaribe\n• **0115** - Banco Exterior\n• **0128** - Banco Caroní\n• **0151** - BFC Banco Fondo Común\n• **0166** - Banco Agrícola de Venezuela"
            )
        }

        // 5. IGTF Intent
        if (lower.contains("igtf") || lower.contains("impuesto") || lower.contains("3%")) {
            // Matches on "igtf", "impuesto" or a literal "3%" anywhere in the prompt.
            return FinancialAssistantReply(
                content = "🏛️ **¿Cómo funciona el IGTF (3%) en Venezuela?**\n\n• **¿Qué es?**: El Impuesto a las Grandes Transacciones Financieras aplica un **3% adicional** a pagos realizados en divisas en efectivo (USD/EUR) o criptomonedas no nacionales ante Sujetos Pasivos Especiales (grandes comercios, cadenas y supermercados).\n\n• **Cálculo de ejemplo**:\n  - Compra: \$50.00 USD\n  - IGTF (3%): \$1.50 USD\n  - **Total a pagar en divisas**: \$51.50 USD\n\n• **¿Cómo evitarlo legalmente?**: Al pagar en Bolívares (mediante Pago Móvil, tarjeta de débito o transferencia), no aplica el recargo del 3% de IGTF en divisas."
            )
        }

        // 6. Change / Vuelto Intent
        if (lower.contains("vuelto") || lower.contains("cambio") || lower.contains("redondeo") || lower.contains("calcular vuelto")) {
            // "cambio" is a substring test, so any prompt containing that word that reaches this
            // point gets the change explanation.
            return FinancialAssistantReply(
                content = "🔄 **¿Cómo calcular el vuelto en Bolívares al pagar en Divisas?**\n\n1. **Monto a pagar**: Supongamos que la cuenta es de \$14.50 USD.\n2. **Pagas con**: Billete de \$20.00 USD.\n3. **Diferencia en USD**: \$20.00 - \$14.50 = **\$5.50 USD de vuelto**.\n4. **Conversión a Bolívares**: Multiplicas los \$5.50 USD por la tasa oficial BCV del día para obtener el monto exacto en Bs. a recibir por Pago Móvil o en efectivo.\n\n💡 *En la pestaña 'Calculadora' de TasaYa tienes el modo exclusivo 'Vueltos y Cambio' para hacer esto automáticamente en 1 segundo.*"
            )
        }

        // 7. Scanners / OCR intent
        if (lower.contains("escanear") || lower.contains("escaner") || lower.contains("camara") || lower.contains("foto") || lower.contains("factura") || lower.contains("recibo")) {
            // Static help text. It is reached only when none of the earlier intents matched.
            return FinancialAssistantReply(
                content = "📷 **¿Cómo usar el Escáner Local de Facturas y Comprobantes?**\n\n• **100% On-Device**: El reconocimiento óptico de caracteres (OCR) se ejecuta directamente en tu teléfono, por lo que es ultra-rápido, privado y no gasta datos móviles.\n\n• **Paso 1**: Ve a la pestaña **Lector Facturas** o **Escáner Pagos**.\n• **Paso 2**: Toma una foto nítida y bien iluminada o selecciónala desde tu Galería.\n• **Paso 3**: La app detectará automáticamente el comercio, número de referencia, montos en Bs./USD e IVA, calculando la equivalencia a tasa BCV al instante."
            )
        }

        // 8. Currency Rates
        if (lower.contains("tasa") || lower.contains("precio") || lower.contains("bcv") || lower.contains("dolar") || lower.contains("dólar") || lower.contains("euro") || lower.contains("paralelo") || lower.contains("usdt")) {
            // Reached when a rate keyword appears but the conversion branch did not return,
            // usually because there was no positive number. The rates context is inserted
            // verbatim.
            return FinancialAssistantReply(
                content = "📊 **Cotizaciones Oficiales y de Mercado en Tiempo Real**:\n\n$ratesContext\n\n💡 *Puedes pedirme que convierta cualquier monto o escribir 'códigos de bancos' para ver la guía.*"
            )
        }

        // 9. Default Fallback
        return FinancialAssistantReply(
            content = "Aquí tienes la cotización actual del mercado:\n\n$ratesContext\n\n📌 **Preguntas Frecuentes Disponibles**:\n• *'¿Cuánto son 35 dólares a BCV?'* (Conversión instantánea)\n• *'¿Qué es el IGTF y cuánto es?'*\n• *'Códigos de bancos de Venezuela'*\n• *'¿Cómo calcular el vuelto en bolívares?'*\n• *'Guarda mi pago móvil: 04141234567, V-12345678, BDV, Juan Perez'*"
        )
    }
}
