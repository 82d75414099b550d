package com.example.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object NumberFormatUtil {
    /**
     * The separators are set explicitly, so output is always like 1.234,56.
     */
    private val spanishSymbols = DecimalFormatSymbols(Locale("es", "VE")).apply {
        groupingSeparator = '.'
        decimalSeparator = ','
    }
    private val decimalFormat = DecimalFormat("#,##0.00", spanishSymbols)
    /**
     * Trailing zeros are dropped: 5.0 gives "5" and 5.5 gives "5,5".
     */
    private val flexibleDecimalFormat = DecimalFormat("#,##0.##", spanishSymbols)

    fun formatNumber(value: Double): String {
        return decimalFormat.format(value)
    }

    fun formatFlexible(value: Double): String {
        return flexibleDecimalFormat.format(value)
    }

    /**
     * Blank or unparseable text gives 0.0 instead of throwing.
     */
    fun parseAmount(text: String): Double {
        if (text.isBlank()) return 0.0
        val sanitized = sanitizeNumericInput(text)
        return sanitized.toDoubleOrNull() ?: 0.0
    }

    fun sanitizeNumericInput(text: String): String {
        if (text.isBlank()) return ""
        val cleaned = text.trim()
        // When both separators appear, the last one is the decimal: "1.234,5" and "1,234.5" both
        // become "1234.5".
        if (cleaned.contains('.') && cleaned.contains(',')) {
            // Determine which character is used as decimal separator
            val lastDot = cleaned.lastIndexOf('.')
            val lastComma = cleaned.lastIndexOf(',')
            if (lastComma > lastDot) {
                // Comma is decimal separator
                return cleaned.replace(".", "").replace(",", ".")
            } else {
                // Dot is decimal separator
                return cleaned.replace(",", "")
            }
        } else if (cleaned.contains(',')) {
            // If only comma is present, treat it as decimal separator
            return cleaned.replace(",", ".")
        }
        // Dots alone pass through unchanged, so "1.234" parses as 1.234.
        return cleaned
    }

    /**
     * Filters currency input as the user types:
     * 1. Enforces max of 2 decimal places.
     * 2. Replaces decimal dot with comma.
     * 3. Ignores any separator after the first one.
     * 4. Collapses leading zeros (00 -> 0, 05 -> 5) and prefixes a bare separator with 0 (, -> 0,).
     */
    fun filterInputAmount(rawInput: String): String {
        if (rawInput.isBlank()) return ""
        // Both '.' and ',' count as the decimal separator, and the output always uses ','.
        val unified = rawInput.replace('.', ',')
        if (unified == ",") return "0,"

        var dotFound = false
        var decimalsCount = 0
        val result = StringBuilder()

        // Only digits and the first separator survive, and digits after two decimals are dropped.
        // For example, "0012.345" becomes "12,34".
        for (char in unified) {
            if (char.isDigit()) {
                if (dotFound) {
                    if (decimalsCount < 2) {
                        result.append(char)
                        decimalsCount++
                    }
                } else {
                    // Handle leading zero: if user types "5" after initial "0", first char becomes "5"
                    if (result.length == 1 && result[0] == '0' && char != '0') {
                        result.setLength(0)
                    }
                    
                    if (!(result.length == 1 && result[0] == '0' && char == '0')) {
                        result.append(char)
                    }
                }
            } else if (char == ',' && !dotFound) {
                // A separator typed before any digit gets a leading zero, so ",5" becomes "0,5".
                if (result.isEmpty()) {
                    result.append("0")
                }
                result.append(",")
                dotFound = true
            }
        }
        return result.toString()
    }

    /**
     * Alias of [filterInputAmount].
     */
    fun formatInputAsYouType(rawInput: String): String {
        return filterInputAmount(rawInput)
    }

    /**
     * Formats with grouping and exactly 2 decimal places.
     */
    fun formatBankingAmount(value: Double): String {
        return decimalFormat.format(value)
    }
}
