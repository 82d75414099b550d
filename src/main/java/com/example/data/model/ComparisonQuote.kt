/*
 * Holds a USD amount, defaulting to 100, with two VES values and their difference.
 */
package com.example.data.model

data class ComparisonQuote(
    val usdAmount: Double = 100.0,
    val bcvVes: Double,
    val usdtVes: Double,
    val differenceVes: Double,
    val percentageDiff: Double
)
