/*
 * Converts GeminiPart to and from a JSON object with the optional keys text and inlineData.
 * fromJson records in a bit mask which keys it saw. It then calls the plain constructor when both
 * appeared, and otherwise the synthetic defaults constructor, found by reflection and cached in
 * constructorRef.
 */
package com.example.data.remote.gemini

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi adapter for [GeminiPart].
 *
 * Both properties are nullable and have defaults; absent properties are
 * filled in through the synthetic defaults constructor.
 */
class GeminiPartJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<GeminiPart>() {
    private val options: JsonReader.Options = JsonReader.Options.of("text", "inlineData")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "text")

    /**
     * A nested object is read by whatever adapter Moshi returns for GeminiInlineData, so that
     * adapter's errors surface through this one.
     */
    private val nullableGeminiInlineDataAdapter: JsonAdapter<GeminiInlineData?> = moshi.adapter(GeminiInlineData::class.java, emptySet(), "inlineData")

    @Volatile
    private var constructorRef: Constructor<GeminiPart>? = null

    override fun fromJson(reader: JsonReader): GeminiPart {
        // A cleared bit marks a property that was present in the JSON
        var mask0 = -1
        var text: String? = null
        var inlineData: GeminiInlineData? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    text = nullableStringAdapter.fromJson(reader)
                    // An explicit JSON null still clears the bit, so the key counts as present and
                    // null is passed on.
                    mask0 = mask0 and 0x00000001.inv()
                }
                1 -> {
                    inlineData = nullableGeminiInlineDataAdapter.fromJson(reader)
                    mask0 = mask0 and 0x00000002.inv()
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // 0xfffffffc has bits 0 and 1 cleared, which means both keys appeared. With only text
        // present the mask is 0xfffffffe, so this branch is skipped, and the set bit 1 tells the
        // defaults constructor to use the declared default for inlineData.
        return if (mask0 == 0xfffffffc.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            GeminiPart(
                text = text,
                inlineData = inlineData,
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST")
            val localConstructor: Constructor<GeminiPart> =
                constructorRef ?:
                GeminiPart::class.java.getDeclaredConstructor(
                    String::class.java,
                    GeminiInlineData::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { constructorRef = it }
            // The trailing null fills the marker parameter that belongs to the synthetic
            // constructor's signature.
            localConstructor.newInstance(
                text,
                inlineData,
                mask0,
                null,
            )
        }
    }

    override fun toJson(
        writer: JsonWriter,
        value_: GeminiPart?,
    ) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("text")
        nullableStringAdapter.toJson(writer, value_.text)
        writer.name("inlineData")
        nullableGeminiInlineDataAdapter.toJson(writer, value_.inlineData)
        writer.endObject()
    }

    override fun toString(): String =
        buildString(32) {
            append("GeneratedJsonAdapter(").append("GeminiPart").append(')')
        }
}
