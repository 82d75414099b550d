/*
 * Top-level reply whose monitors object maps each key to a PyDolarMonitor.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PyDolarResponse(
    @Json(name = "monitors") val monitors: Map<String, PyDolarMonitor>?
)
