/*
 * Holds one candidate; both fields become null when they are absent from the JSON.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class GeminiCandidate(
  @param:Json(name = "content")
  public val content: GeminiContent? = null,
  @param:Json(name = "finishReason")
  public val finishReason: String? = null,
)
