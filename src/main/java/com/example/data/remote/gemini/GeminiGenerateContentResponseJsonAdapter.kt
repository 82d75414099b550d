package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Converts GeminiGenerateContentResponse objects to and from JSON with the keys candidates,
 * promptFeedback and error. fromJson reads whichever keys are present and skips unknown ones. It
 * tracks present keys in a bitmask and builds the object either directly or through a defaults
 * constructor looked up once and then cached. toJson always names all three keys.
 */
class GeminiGenerateContentResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<GeminiGenerateContentResponse>() {
  /**
   * Indices 0, 1 and 2 from selectName map to candidates, promptFeedback and error, and to mask
   * bits 0, 1 and 2.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("candidates", "promptFeedback",
      "error")

  private val nullableListOfGeminiCandidateAdapter: JsonAdapter<List<GeminiCandidate>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GeminiCandidate::class.java),
      emptySet(), "candidates")

  private val nullableGeminiPromptFeedbackAdapter: JsonAdapter<GeminiPromptFeedback?> =
      moshi.adapter(GeminiPromptFeedback::class.java, emptySet(), "promptFeedback")

  private val nullableGeminiApiErrorAdapter: JsonAdapter<GeminiApiError?> =
      moshi.adapter(GeminiApiError::class.java, emptySet(), "error")

  @Volatile
  private var constructorRef: Constructor<GeminiGenerateContentResponse>? = null

  /**
   * A capacity of 51 matches the built text: 21 + 29 + 1 characters.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter(").append("GeminiGenerateContentResponse").append(')')
    }

  override fun fromJson(reader: JsonReader): GeminiGenerateContentResponse {
    var candidates: List<GeminiCandidate>? = null
    var promptFeedback: GeminiPromptFeedback? = null
    var error: GeminiApiError? = null
    // Each field may legally be null, so unlike the request adapter nothing here throws for null
    // or missing values. A present key clears its bit even when its value is null.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          candidates = nullableListOfGeminiCandidateAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          promptFeedback = nullableGeminiPromptFeedbackAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          error = nullableGeminiApiErrorAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means all three bits are cleared. Example: a body with only "error" gives
    // 0xfffffffb, so the reflective path runs. Because every default in the data class is null,
    // both paths yield the same field values.
    if (mask0 == (0xfffffff8).toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return GeminiGenerateContentResponse(
          candidates = candidates,
          promptFeedback = promptFeedback,
          error = error
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<GeminiGenerateContentResponse> =
          this.constructorRef ?:
              GeminiGenerateContentResponse::class.java.getDeclaredConstructor(List::class.java,
              GeminiPromptFeedback::class.java, GeminiApiError::class.java,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this.constructorRef = it }
      // Arguments follow the lookup's parameter order: the three fields, the mask telling which
      // defaults to apply, and null for the marker slot.
      return localConstructor.newInstance(
          candidates,
          promptFeedback,
          error,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: GeminiGenerateContentResponse?) {
    // Writing a null response is refused; a nullSafe() wrapper is needed for that.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Null fields are still passed to their adapters, so the output for them depends on those
    // adapters and on the writer's null handling.
    writer.name("candidates")
    nullableListOfGeminiCandidateAdapter.toJson(writer, value_.candidates)
    writer.name("promptFeedback")
    nullableGeminiPromptFeedbackAdapter.toJson(writer, value_.promptFeedback)
    writer.name("error")
    nullableGeminiApiErrorAdapter.toJson(writer, value_.error)
    writer.endObject()
  }
}
