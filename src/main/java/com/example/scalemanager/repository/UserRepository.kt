package com.example.scalemanager.repository

import com.example.scalemanager.model.RegisterRequest
import com.example.scalemanager.model.RegisterResponse
import com.example.scalemanager.network.ApiClient

/**
 * Repository responsible for handling user-related data operations.
 *
 * Acts as a bridge between the API and ViewModel,
 * abstracting data access logic from UI layer.
 */
class UserRepository {

    /**
     * Sends user registration data to backend.
     *
     * @param tempId temporary ID of the user
     * @param androidId device identifier
     *
     * @return RegisterResponse containing backend result, or null if the
     * successful response has no body
     *
     * Flow:
     * 1. Create request payload
     * 2. Call API via Retrofit
     * 3. Map the response
     */
    suspend fun register(tempId: String, androidId: String): RegisterResponse? {

        // Build request payload for API call
        val request = RegisterRequest(
            temp_id = tempId,
            android_id = androidId
        )

        // Execute network call using Retrofit client
        val response = ApiClient.apiService.register(request)

        // isSuccessful is true only for 2xx codes. A 2xx reply with no body, such as 204, returns
        // null. Any other code becomes a failed RegisterResponse holding the HTTP status message,
        // not the error body. Exceptions thrown by the call, such as network failures, are not
        // caught here and reach the caller.
        return if (response.isSuccessful) {
            // Successful API response, return parsed body
            response.body()
        } else {
            // API returned error status, wrap it into standard response model
            RegisterResponse(
                status = false,
                message = response.message(),
                data = null
            )
        }
    }
}
