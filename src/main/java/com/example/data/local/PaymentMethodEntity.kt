/*
 * Stores one saved payment destination as a Room row and renders it as text to share. Both
 * formatters branch on the exact, case-sensitive type string to choose which fields to show, and
 * any type they do not match falls to a generic branch. formatForClipboard builds a multi-line
 * chat message with an optional conversion header and skips blank fields. formatCleanForBankApp
 * builds one pipe-separated line and prints its fields even when they are blank. Both only read
 * the optional ConversionResult.
 */
package com.example.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.example.data.model.ConversionResult
import com.example.util.NumberFormatUtil

/**
 * Every field except title and type has a default, so a row can be built from those two alone. An
 * id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "payment_methods")
data class PaymentMethodEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String, // e.g., "Mi Transferencia BNC", "Pago Móvil Banesco", "Zelle Titular Principal", "Binance Pay Merchant"
    val type: String, // "PAGO_MOVIL", "TRANSFERENCIA", "PAYPAL", "ZELLE", "BINANCE", "ZINLI" or any other value
    val currency: String = "VES",
    val bankCode: String = "", // e.g. "0102"
    val bankName: String = "", // Entity name
    val idDocument: String = "", // e.g. "V-12345678"
    val phoneNumber: String = "", // e.g. "0412-1234567"
    val accountNumber: String = "", // Account IBAN/Number
    val accountHolder: String = "", // Holder Name
    val emailOrNote: String = "" // Notes or Email
) {
    /**
     * Formats this payment method with an optional quote breakdown for chat messages.
     * Includes word 'presupuesto' and explicit details of the exchange rate calculation.
     */
    fun formatForClipboard(conversionResult: ConversionResult? = null): String {
        val sb = StringBuilder()
        sb.append("📋 *PRESUPUESTO / DETALLES DE PAGO*\n")
        sb.append("─────────────────────\n")
        
        // Quote Exchange details
        if (conversionResult != null && conversionResult.sourceAmount > 0 && conversionResult.targetAmount > 0) {
            // This header appears only when a result is given and both amounts are positive. A
            // zero or negative amount drops the whole block, including the applied rate.
            val srcAmtStr = "${conversionResult.effectiveSourceSymbol} ${NumberFormatUtil.formatNumber(conversionResult.sourceAmount)} ${conversionResult.effectiveSourceCode}"
            val tgtAmtStr = "${conversionResult.effectiveTargetSymbol} ${NumberFormatUtil.formatNumber(conversionResult.targetAmount)} ${conversionResult.effectiveTargetCode}"
            
            sb.append("${conversionResult.effectiveSourceFlag} *Monto Origen:* $srcAmtStr\n")
            sb.append("${conversionResult.effectiveTargetFlag} *Equivalente:* $tgtAmtStr\n")
            sb.append("📊 *Tasa Aplicada:* ${conversionResult.formattedReferenceRate}\n")
            sb.append("─────────────────────\n")
        }
        
        sb.append("🏦 *Datos de Pago ($title):*\n")
        // Each known type prints only the fields it uses, one line per field, and only when that
        // field is non-blank. Any other type, including a lowercase spelling, goes to the generic
        // branch at the end.
        when (type) {
            "PAGO_MOVIL" -> {
                // The bank code is added in parentheses only when present. bankName "X" with
                // bankCode "0102" gives "• *Banco:* X (0102)", while a blank code leaves "X " with
                // a trailing space.
                if (bankName.isNotBlank()) sb.append("• *Banco:* $bankName ${if (bankCode.isNotBlank()) "($bankCode)" else ""}\n")
                if (idDocument.isNotBlank()) sb.append("• *Cédula/RIF:* $idDocument\n")
                if (phoneNumber.isNotBlank()) sb.append("• *Teléfono:* $phoneNumber\n")
                if (accountHolder.isNotBlank()) sb.append("• *Titular:* $accountHolder\n")
            }
            "TRANSFERENCIA" -> {
                if (bankName.isNotBlank()) sb.append("• *Banco:* $bankName\n")
                if (accountNumber.isNotBlank()) sb.append("• *Nº Cuenta:* $accountNumber\n")
                if (idDocument.isNotBlank()) sb.append("• *Cédula/RIF:* $idDocument\n")
                if (accountHolder.isNotBlank()) sb.append("• *Titular:* $accountHolder\n")
            }
            "ZELLE" -> {
                if (emailOrNote.isNotBlank()) sb.append("• *Correo Zelle:* $emailOrNote\n")
                if (accountHolder.isNotBlank()) sb.append("• *Titular:* $accountHolder\n")
            }
            "PAYPAL" -> {
                if (emailOrNote.isNotBlank()) sb.append("• *Correo PayPal:* $emailOrNote\n")
                if (accountHolder.isNotBlank()) sb.append("• *Titular:* $accountHolder\n")
            }
            "BINANCE" -> {
                if (emailOrNote.isNotBlank()) sb.append("• *Pay ID / Correo:* $emailOrNote\n")
                if (accountHolder.isNotBlank()) sb.append("• *Nickname:* $accountHolder\n")
            }
            "ZINLI" -> {
                if (emailOrNote.isNotBlank()) sb.append("• *Correo Zinli:* $emailOrNote\n")
                if (accountHolder.isNotBlank()) sb.append("• *Titular:* $accountHolder\n")
            }
            else -> {
                // The fallback lists every stored field under neutral labels, so values saved for
                // an unrecognised type still reach the message.
                if (bankName.isNotBlank()) sb.append("• *Entidad:* $bankName\n")
                if (accountNumber.isNotBlank()) sb.append("• *Referencia / Cuenta:* $accountNumber\n")
                if (idDocument.isNotBlank()) sb.append("• *Identificación:* $idDocument\n")
                if (phoneNumber.isNotBlank()) sb.append("• *Teléfono:* $phoneNumber\n")
                if (emailOrNote.isNotBlank()) sb.append("• *Dato / Correo:* $emailOrNote\n")
                if (accountHolder.isNotBlank()) sb.append("• *Titular:* $accountHolder\n")
            }
        }
        sb.append("─────────────────────\n")
        sb.append("Generado con *TasaYa Venezuela* 🇻🇪")
        return sb.toString()
    }
    
    /**
     * Formats this payment method in a clean, single-line format for bank apps.
     */
    fun formatCleanForBankApp(conversionResult: ConversionResult? = null): String {
        // When the target currency is VES the target amount is used, so converting 10 USD into VES
        // shows the bolívar result. In every other case the source amount is used. With no result
        // the string is empty, which suppresses the Monto segment below.
        val formattedAmount = if (conversionResult != null) {
            val amt = if (conversionResult.targetCurrency.code == "VES") {
                NumberFormatUtil.formatNumber(conversionResult.targetAmount)
            } else {
                NumberFormatUtil.formatNumber(conversionResult.sourceAmount)
            }
            amt ?: ""
        } else {
            ""
        }
        
        // Only PAGO_MOVIL and TRANSFERENCIA append the amount, and unlike the clipboard format,
        // blank fields still print with their labels. PAYPAL and ZINLI share the else branch,
        // which shows the title and the first non-blank of emailOrNote, accountNumber and
        // phoneNumber. For example, a blank emailOrNote with a filled accountNumber prints the
        // account number.
        return when (type) {
            "PAGO_MOVIL" -> {
                "Banco: $bankName | CI: $idDocument | Tlf: $phoneNumber${if (formattedAmount.isNotBlank()) " | Monto: Bs. $formattedAmount" else ""}"
            }
            "TRANSFERENCIA" -> {
                "Banco: $bankName | Cuenta: $accountNumber | CI: $idDocument | Titular: $accountHolder${if (formattedAmount.isNotBlank()) " | Monto: Bs. $formattedAmount" else ""}"
            }
            "ZELLE" -> {
                "Zelle: $emailOrNote | Titular: $accountHolder"
            }
            "BINANCE" -> {
                "Binance Pay: $emailOrNote | Titular: $accountHolder"
            }
            else -> {
                "$title: ${emailOrNote.ifBlank { accountNumber.ifBlank { phoneNumber } }}"
            }
        }
    }
}
