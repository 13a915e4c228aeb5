package com.example.scalemanager

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintActivity : AppCompatActivity() {
    private fun saveEntryToDatabase(itemName: String, quantity: Int, weight: Double) {
        // Tied to the activity lifecycle; the save is cancelled if the activity is destroyed
        // first.
        lifecycleScope.launch {
            try {
                val entry = WeighingEntry(
                    itemName = itemName,
                    quantity = quantity,
                    weight = weight,
                    shopName = shopName,
                    shopAddress = shopAddress,
                    shopPhone = shopPhone,
                    userName = userName,
                    timestamp = Date()
                )
                
                // Room rejects queries on the main thread by default, so the insert runs on the IO
                // dispatcher.
                withContext(Dispatchers.IO) {
                    database.weighingEntryDao().insert(entry)
                }
                
                // Update debug log to show entry was saved
                val message = "Entry saved: $itemName, Qty: $quantity, Weight: ${String.format("%.3f", weight)}g"
                addDebugLog(message)
                
            } catch (e: Exception) {
                // Failures are logged and shown in the debug log, never rethrown.
                Log.e("PrintActivity", "Error saving entry", e)
                addDebugLog("Error saving entry: ${e.message}")
            }
        }
    }

}
