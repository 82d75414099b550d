/*
 * Retrofit endpoint that fetches BCV rates from pyDolar, selecting the page through the query
 * string.
 */
package com.example.data.remote

import retrofit2.http.GET

interface PyDolarApiService {
    @GET("api/v1/dollar?page=bcv")
    suspend fun getBcvRates(): PyDolarResponse
}
