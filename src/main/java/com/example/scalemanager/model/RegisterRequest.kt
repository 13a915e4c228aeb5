/*
 * Registration payload holding a temp_id and an android_id as strings.
 */
package com.example.scalemanager.model

data class RegisterRequest(
    val temp_id: String,
    val android_id: String
)
