/*
 * Two-way comparison choice for price alerts, pairing a symbol with its label.
 */
package com.example.util

enum class AlertCondition(val symbol: String, val label: String) {
    ABOVE_OR_EQUAL("≥", "Cuando supere o iguale (≥)"),
    BELOW_OR_EQUAL("≤", "Cuando baje o iguale (≤)")
}
