/*
 * Bundles a required list of contents with an optional generation config and system instruction,
 * both null when absent from the JSON.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class GeminiGenerateContentRequest(
  @param:Json(name = "contents")
  public val contents: List<GeminiContent>,
  @param:Json(name = "generationConfig")
  public val generationConfig: GeminiGenerationConfig? = null,
  @param:Json(name = "systemInstruction")
  public val systemInstruction: GeminiContent? = null,
)
