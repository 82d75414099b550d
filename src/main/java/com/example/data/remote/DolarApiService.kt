/*
 * Retrofit endpoints on the DolarApi base URL for the official dollar, the official euro and the
 * full dollar list.
 */
package com.example.data.remote

import retrofit2.http.GET

interface DolarApiService {
    @GET("v1/dolares/oficial")
    suspend fun getDolarOficial(): DolarApiResponse

    @GET("v1/euros/oficial")
    suspend fun getEuroOficial(): DolarApiResponse

    @GET("v1/dolares")
    suspend fun getAllDolares(): List<DolarApiResponse>
}
