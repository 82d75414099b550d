package com.example.data.remote.gemini

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/** A Gemini Content object. `parts` is always required; `role` is nullable and
 *  defaults to "user". */
@JsonClass(generateAdapter = true)
public data class GeminiContent(
  @param:Json(name = "role")
  public val role: String? = "user",
  @param:Json(name = "parts")
  public val parts: List<GeminiPart>,
)
