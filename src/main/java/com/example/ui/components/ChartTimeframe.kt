/*
 * Time windows for the rate chart, each with a label and length in hours.
 */
package com.example.ui.components

enum class ChartTimeframe(val label: String, val hours: Long) {
    HOURS_24("24 Horas", 24),
    DAYS_7("7 Días", 24 * 7),
    ALL("Todo", Long.MAX_VALUE)
}
