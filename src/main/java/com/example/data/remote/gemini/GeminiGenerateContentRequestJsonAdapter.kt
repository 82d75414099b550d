/*
 * Converts GeminiGenerateContentRequest objects to and from JSON objects with the keys contents,
 * generationConfig and systemInstruction, handing each value to an adapter taken from the Moshi
 * instance. fromJson gathers the fields and records in a bitmask which optional keys appeared. It
 * then calls either the plain constructor or a defaults constructor found by reflection, which
 * fills in absent parameters. toJson writes all three keys in a fixed order.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class GeminiGenerateContentRequestJsonAdapter(moshi: Moshi) :
    JsonAdapter<GeminiGenerateContentRequest>() {
  /**
   * The key order here sets the indices that selectName returns in fromJson: 0 contents, 1
   * generationConfig, 2 systemInstruction.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("contents", "generationConfig",
      "systemInstruction")

  private val listOfGeminiContentAdapter: JsonAdapter<List<GeminiContent>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, GeminiContent::class.java),
      emptySet(), "contents")

  private val nullableGeminiGenerationConfigAdapter: JsonAdapter<GeminiGenerationConfig?> =
      moshi.adapter(GeminiGenerationConfig::class.java, emptySet(), "generationConfig")

  private val nullableGeminiContentAdapter: JsonAdapter<GeminiContent?> =
      moshi.adapter(GeminiContent::class.java, emptySet(), "systemInstruction")

  /**
   * Stored after the first reflective lookup so that later reads skip getDeclaredConstructor.
   */
  @Volatile
  private var constructorRef: Constructor<GeminiGenerateContentRequest>? = null

  /**
   * A capacity of 50 is exactly the length of the text built: 21 + 28 + 1 characters.
   */
  override fun toString(): String = buildString(50) {
      append("GeneratedJsonAdapter(").append("GeminiGenerateContentRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): GeminiGenerateContentRequest {
    var contents: List<GeminiContent>? = null
    var generationConfig: GeminiGenerationConfig? = null
    var systemInstruction: GeminiContent? = null
    // All bits start set. A key that appears clears its bit (bit 1 generationConfig, bit 2
    // systemInstruction) even when its JSON value is null, so an explicit null is kept rather than
    // replaced by a default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null for contents fails here at once, while a missing contents key fails only
        // after the object is closed. A repeated key overwrites the earlier value.
        0 -> contents = listOfGeminiContentAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("contents", "contents", reader)
        1 -> {
          generationConfig = nullableGeminiGenerationConfigAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          systemInstruction = nullableGeminiContentAdapter.fromJson(reader)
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
    // 0xfffffff9 means bits 1 and 2 are both cleared. Example: with only contents and
    // generationConfig present, the mask is 0xfffffffd, which does not match, so the defaults
    // constructor receives that mask.
    if (mask0 == 0xfffffff9.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return GeminiGenerateContentRequest(
          contents = contents ?: throw Util.missingProperty("contents", "contents", reader),
          generationConfig = generationConfig,
          systemInstruction = systemInstruction
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<GeminiGenerateContentRequest> =
          this.constructorRef ?:
              GeminiGenerateContentRequest::class.java.getDeclaredConstructor(List::class.java,
              GeminiGenerationConfig::class.java, GeminiContent::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          contents ?: throw Util.missingProperty("contents", "contents", reader),
          generationConfig,
          systemInstruction,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: GeminiGenerateContentRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contents")
    listOfGeminiContentAdapter.toJson(writer, value_.contents)
    writer.name("generationConfig")
    nullableGeminiGenerationConfigAdapter.toJson(writer, value_.generationConfig)
    writer.name("systemInstruction")
    nullableGeminiContentAdapter.toJson(writer, value_.systemInstruction)
    writer.endObject()
  }
}
