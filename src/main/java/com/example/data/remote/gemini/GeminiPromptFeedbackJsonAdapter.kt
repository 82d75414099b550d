/*
 * Converts GeminiPromptFeedback to and from a JSON object with the optional key blockReason.
 * fromJson skips other keys and uses bit 0 of a mask to note whether blockReason appeared. It then
 * calls the plain constructor, or the cached synthetic defaults constructor when the key was
 * absent.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [GeminiPromptFeedback].
 *
 * The single property is nullable and has a default; when absent it is
 * filled in through the synthetic defaults constructor.
 */
class GeminiPromptFeedbackJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GeminiPromptFeedback>() {
    /**
     * Index 0 is blockReason, and selectName returns -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("blockReason")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "blockReason")

    /**
     * Keeps the reflectively found constructor across calls. Concurrent first calls may each look
     * it up and store it.
     */
    @Volatile
    private var constructorRef: Constructor<GeminiPromptFeedback>? = null

    override fun fromJson(reader: JsonReader): GeminiPromptFeedback {
        // A cleared bit marks a property that was present in the JSON
        var mask0 = -1
        var blockReason: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    blockReason = nullableStringAdapter.fromJson(reader)
                    // Clearing bit 0 marks the key as present, even when its value is an explicit
                    // JSON null.
                    mask0 = mask0 and 0x00000001.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffe is -1 with bit 0 cleared. For an empty object {} the mask stays -1, so the
        // else branch passes -1 and the constructor applies the declared default for blockReason.
        return if (mask0 == 0xfffffffe.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            GeminiPromptFeedback(
                blockReason = blockReason,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<GeminiPromptFeedback> =
                constructorRef ?:
                GeminiPromptFeedback::class.java.getDeclaredConstructor(
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // The arguments follow the looked-up signature: the value, then the mask, then null
            // for the marker parameter.
            localConstructor.newInstance(
                blockReason,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: GeminiPromptFeedback?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("blockReason")
        nullableStringAdapter.toJson(writer, value_.blockReason)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(42) {
            append("GeneratedJsonAdapter(").append("GeminiPromptFeedback").append(')')
        }
}
