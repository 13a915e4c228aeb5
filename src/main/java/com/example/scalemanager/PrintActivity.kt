/*
 * Records weighings. On creation, it loads the shop and user details that registration left in
 * shared preferences and opens the shared database. A tap on save validates the item name,
 * quantity and weight, builds a WeighingEntry stamped with the current time, and inserts it
 * through the DAO on the IO dispatcher. The outcome is then written both to Logcat and to an
 * on-screen log. A second button opens HistoryActivity.
 */
package com.example.scalemanager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrintActivity : AppCompatActivity() {

    private lateinit var etItemName: EditText
    private lateinit var etQuantity: EditText
    private lateinit var etWeight: EditText
    private lateinit var tvDebugLog: TextView
    /**
     * This is the single instance returned by AppDatabase.getDatabase.
     */
    private lateinit var database: AppDatabase

    // The shop and user details that MainActivity saved at registration.
    private lateinit var shopName: String
    private lateinit var shopAddress: String
    private lateinit var shopPhone: String
    private lateinit var userName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_print)

        val prefs = getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
        // getString returns a nullable value, so each field is forced to a String; if a key is
        // missing, entries are saved with blank details.
        shopName = prefs.getString(MainActivity.KEY_SHOP_NAME, "") ?: ""
        shopAddress = prefs.getString(MainActivity.KEY_SHOP_ADDRESS, "") ?: ""
        shopPhone = prefs.getString(MainActivity.KEY_SHOP_PHONE, "") ?: ""
        // A missing user name gives "" here; the "User" fallback applies only when MainActivity
        // saves.
        userName = prefs.getString(MainActivity.KEY_USER_NAME, "") ?: ""
        database = AppDatabase.getDatabase(this)

        etItemName = findViewById(R.id.et_item_name)
        etQuantity = findViewById(R.id.et_quantity)
        etWeight = findViewById(R.id.et_weight)
        tvDebugLog = findViewById(R.id.tv_debug_log)

        findViewById<Button>(R.id.btn_save).setOnClickListener {
            validateAndSave()
        }

        findViewById<Button>(R.id.btn_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
    }

    private fun validateAndSave() {
        val itemName = etItemName.text.toString().trim()
        // toIntOrNull turns "" or "2.5" into null, which triggers the error below; zero and
        // negative numbers pass.
        val quantity = etQuantity.text.toString().trim().toIntOrNull()
        val weight = etWeight.text.toString().trim().toDoubleOrNull()

        // Nothing is saved until every field holds a value.
        when {
            // Only the first failing field gets an error on each tap; for example, an empty name
            // together with a bad weight flags only the name.
            itemName.isEmpty() -> etItemName.error = "Please enter item name"
            quantity == null -> etQuantity.error = "Invalid quantity"
            weight == null -> etWeight.error = "Invalid weight"
            else -> saveEntryToDatabase(itemName, quantity, weight)
        }
    }

    /**
     * Each message is appended, so the on-screen log keeps growing for as long as the activity
     * lives.
     */
    private fun addDebugLog(message: String) {
        Log.d("PrintActivity", message)
        tvDebugLog.append("$message\n")
    }

    private fun saveEntryToDatabase(itemName: String, quantity: Int, weight: Double) {
        lifecycleScope.launch {
            try {
                // The shop details are copied into every row as they stood when this activity was
                // created, and the timestamp is stored as a Long through Converters.
                val entry = WeighingEntry(
                    itemName = itemName,
                    quantity = quantity,
                    weightG = weight,
                    shopName = shopName,
                    shopAddress = shopAddress,
                    shopPhone = shopPhone,
                    userName = userName,
                    timestamp = Date()
                )
                
                withContext(Dispatchers.IO) {
                    // Room rejects queries on the main thread unless the builder allows them, and
                    // this builder does not, so the insert runs on IO.
                    database.weighingEntryDao().insert(entry)
                }
                
                // Update debug log to show entry was saved
                val message = "Entry saved: $itemName, Qty: $quantity, Weight: ${String.format("%.3f", weight)}g"
                // Weight is formatted to three decimals with the default locale, so 12.5 appears
                // as "12.500g"; the form fields are not cleared after a save.
                addDebugLog(message)
                
            } catch (e: Exception) {
                // A failed insert leaves nothing stored, and the form keeps its values.
                Log.e("PrintActivity", "Error saving entry", e)
                addDebugLog("Error saving entry: ${e.message}")
            }
        }
    }

}
