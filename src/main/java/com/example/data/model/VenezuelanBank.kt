/*
 * Bank entry whose displayLabel reads like "0105 - Banco Mercantil, C.A. Banco Universal".
 */
package com.example.data.model

data class VenezuelanBank(
    val code: String,
    val name: String,
    val shortName: String
) {
    fun displayLabel(): String = "$code - $name"
}
