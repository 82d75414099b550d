/*
 * Immutable merchant record; city defaults to "Nacional", contact and instruction text to empty
 * strings, and both flags to false.
 */
package com.example.data.model

data class Merchant(
    val id: String,
    val name: String,
    val category: MerchantCategory,
    val description: String,
    val acceptedPayments: List<AcceptedPayment>,
    val city: String = "Nacional",
    val whatsapp: String = "",
    val instagram: String = "",
    val paymentInstructions: String = "",
    val isCustom: Boolean = false,
    val isFavorite: Boolean = false
)
