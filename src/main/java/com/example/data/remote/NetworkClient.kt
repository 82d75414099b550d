/*
 * Holds the single shared HTTP stack for the remote rate sources. One Moshi instance and one
 * OkHttpClient are built eagerly when the object is first touched. Each service property builds
 * its Retrofit instance lazily on first access, on top of that shared client and converter. Every
 * request passes through the header interceptor and then the logger, in the order they are added.
 */
package com.example.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object NetworkClient {
    /**
     * KotlinJsonAdapterFactory lets Moshi map Kotlin classes by reflection, honouring constructor
     * parameters and their nullability.
     */
    private val moshi: Moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    private val headerInterceptor = Interceptor { chain ->
        val original = chain.request()
        // header() replaces any value already set under the same name, so these three headers
        // override ones set earlier on the request.
        val request = original.newBuilder()
            .header("User-Agent", "Mozilla/5.0 (Linux; Android 14; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/122.0.0.0 Mobile Safari/537.36")
            .header("Accept", "application/json, text/plain, */*")
            .header("Accept-Language", "es-ES,es;q=0.9,en;q=0.8")
            .build()
        // proceed sends the rewritten request onward, and the response comes back unchanged.
        chain.proceed(request)
    }

    /**
     * A request that cannot connect within 5 seconds, or that waits more than 8 seconds on a read,
     * fails with an IOException thrown from the suspend call.
     */
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .addInterceptor(headerInterceptor)
        .addInterceptor(HttpLoggingInterceptor().apply {
            // BASIC logs only the request line and the response status line with timing, with no
            // headers or bodies.
            level = HttpLoggingInterceptor.Level.BASIC
        })
        .build()

    /**
     * Built on first access. Each service gets its own Retrofit with its own base URL, read from a
     * system property (tasaya.url.*) whose default is the public site, but they share the same
     * client and Moshi.
     */
    val dolarApiService: DolarApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("tasaya.url.dolarapi", "https://ve.dolarapi.com/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(DolarApiService::class.java)
    }

    val criptoYaApiService: CriptoYaApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("tasaya.url.criptoya", "https://criptoya.com/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(CriptoYaApiService::class.java)
    }

    val pyDolarApiService: PyDolarApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("tasaya.url.pydolar", "https://pydolarve.org/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(PyDolarApiService::class.java)
    }

    /**
     * Same pattern again; by lazy is synchronized by default, so concurrent first accesses still
     * build a single instance.
     */
    val usdtApiService: UsdtApiService by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("tasaya.url.usdt", "https://www.usdt.com.ve/"))
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(UsdtApiService::class.java)
    }
}
