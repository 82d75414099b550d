/*
 * Holds a MIME type and its Base64 bytes as two required JSON strings.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiInlineData(
    @Json(name = "mimeType") val mimeType: String,
    // Base64-encoded bytes.
    @Json(name = "data") val data: String,
)
