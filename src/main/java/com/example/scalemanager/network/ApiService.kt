package com.example.scalemanager.network

import com.example.scalemanager.model.RegisterRequest
import com.example.scalemanager.model.RegisterResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit service interface defining network endpoints.
 */
interface ApiService {

    /**
     * Sends registration data to backend.
     *
     * Uses POST method with the request as body to transmit device details.
     */
    @POST("register")
    suspend fun register(
        @Body request: RegisterRequest
    ): Response<RegisterResponse>
}
