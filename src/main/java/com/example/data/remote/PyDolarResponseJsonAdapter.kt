/*
 * Converts PyDolarResponse to and from JSON with one known key, monitors, whose object is read as
 * a String-keyed map of PyDolarMonitor values through an adapter built from the parameterized Map
 * type. A missing monitors key leaves the field null, and other keys are skipped.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class PyDolarResponseJsonAdapter(moshi: Moshi) : JsonAdapter<PyDolarResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("monitors")

    /**
     * Map<String, PyDolarMonitor> has no class literal, so Types builds the parameterized type and
     * Moshi supplies the matching map adapter for it.
     */
    private val nullableMapOfStringPyDolarMonitorAdapter: JsonAdapter<Map<String,
            PyDolarMonitor>?> = moshi.adapter(Types.newParameterizedType(Map::class.java,
        String::class.java, PyDolarMonitor::class.java), emptySet(), "monitors")

    override fun toString(): String =
        buildString(37) {
            append("GeneratedJsonAdapter(").append("PyDolarResponse").append(')')
            }

    override fun fromJson(reader: JsonReader): PyDolarResponse {
        var monitors: Map<String, PyDolarMonitor>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    monitors = nullableMapOfStringPyDolarMonitorAdapter.fromJson(reader)
                }
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return PyDolarResponse(
            monitors = monitors
        )
    }

    override fun toJson(writer: JsonWriter, value_: PyDolarResponse?) {
        // A null root is rejected here, so callers that need to write null must wrap this adapter
        // with nullSafe().
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("monitors")
        nullableMapOfStringPyDolarMonitorAdapter.toJson(writer, value_.monitors)
        writer.endObject()
    }
}
