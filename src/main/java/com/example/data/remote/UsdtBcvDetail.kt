/*
 * Single nullable rate, read from a JSON object's rate key.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UsdtBcvDetail(
    @Json(name = "rate") val rate: Double?
)
