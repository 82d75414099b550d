/*
 * Reads and writes UsdtApiResponse as a JSON object with the keys success and data. The first is
 * decoded with a nullable Boolean adapter and the second with the UsdtData adapter from the same
 * Moshi, so the nested object is parsed inside this loop. Absent keys keep their null value, and
 * unknown keys are skipped.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class UsdtApiResponseJsonAdapter(moshi: Moshi) : JsonAdapter<UsdtApiResponse>() {
    /**
     * Index 0 is success and index 1 is data in the when below, so the two lists must stay in
     * step.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("success",
        "data")

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "success")

    private val nullableUsdtDataAdapter: JsonAdapter<UsdtData?> =
        moshi.adapter(UsdtData::class.java, emptySet(), "data")

    override fun toString(): String =
        buildString(37) {
            append("GeneratedJsonAdapter(").append("UsdtApiResponse").append(')') }

    override fun fromJson(reader: JsonReader): UsdtApiResponse {
        var success: Boolean? = null
        var data_: UsdtData? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    success = nullableBooleanAdapter.fromJson(reader)
                }
                1 -> {
                    // This call consumes the whole nested object, and a later duplicate data key
                    // replaces the earlier value.
                    data_ = nullableUsdtDataAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return UsdtApiResponse(
            success = success,
            data = data_
        )
    }

    override fun toJson(writer: JsonWriter, value_: UsdtApiResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("success")
        nullableBooleanAdapter.toJson(writer, value_.success)
        writer.name("data")
        nullableUsdtDataAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
