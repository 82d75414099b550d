/*
 * Reply envelope holding a nullable success flag and a nullable UsdtData payload.
 */
package com.example.data.remote

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class UsdtApiResponse(
    @Json(name = "success") val success: Boolean?,
    @Json(name = "data") val data: UsdtData?
)
