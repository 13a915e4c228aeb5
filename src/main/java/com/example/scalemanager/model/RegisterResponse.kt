/*
 * Registration result with a status flag and message, where data may be null.
 */
package com.example.scalemanager.model

data class RegisterResponse(
    val status: Boolean,
    val message: String,
    val data: MachineData?
)
