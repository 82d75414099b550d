/*
 * Holds one BCV rates reply, with every field nullable, so a key missing from the JSON leaves its
 * field null.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CriptoYaBcvResponse(
    @Json(name = "usd") val usd: Double?,
    @Json(name = "eur") val eur: Double?,
    @Json(name = "time") val time: Long?
)
