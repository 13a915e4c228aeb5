/*
 * Shop details for a machine, carried in a registration response.
 */
package com.example.scalemanager.model

data class MachineData(
    val temp_id: String,
    val shop_name: String,
    val address: String,
    val mobile: String,
    val email: String
)
