package com.example.scalemanager.network

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit client of [ApiService]. Gson maps the snake_case model fields as they are named.
 */
object ApiClient {

    /**
     * Where the registration server listens: the system property scalemanager.server, else the
     * server stand-in of stubs/ on this machine.
     */
    val BASE_URL: String = System.getProperty("scalemanager.server", "http://localhost:8765/")

    val apiService: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
