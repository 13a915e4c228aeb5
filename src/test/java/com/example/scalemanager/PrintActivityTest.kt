package com.example.scalemanager

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getDatabase(app).weighingEntryDao()

    @After
    fun tearDown() = closeDatabase()

    /** PrintActivity as registration leaves it: the shop's details in ScaleManagerPrefs. */
    private fun launch(): PrintActivity {
        app.getSharedPreferences("ScaleManagerPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("is_registered", true)
            .putString("user_name", "Fresh Mart")
            .putString("shop_name", "Fresh Mart")
            .putString("shop_address", "12 Market Road, Pune")
            .putString("shop_phone", "+91 98220 11111")
            .commit()
        return Robolectric.buildActivity(PrintActivity::class.java).setup().get()
    }

    private fun PrintActivity.enter(itemName: String, quantity: String, weight: String) {
        findViewById<EditText>(R.id.et_item_name).setText(itemName)
        findViewById<EditText>(R.id.et_quantity).setText(quantity)
        findViewById<EditText>(R.id.et_weight).setText(weight)
        findViewById<Button>(R.id.btn_save).performClick()
    }

    @Test
    fun savedEntriesCarryShopDetails() {
        val activity = launch()
        activity.enter("Rice", "2", "1250.5")
        activity.enter("Sugar", "1", "500")
        val log = activity.findViewById<TextView>(R.id.tv_debug_log)
        waitFor { log.text.split("Entry saved: ").size == 3 }
        assertTrue(log.text.contains("Entry saved: Rice, Qty: 2, Weight: 1250.500g"))

        val rows = runBlocking { dao.getAllEntries() }.sortedBy { it.itemName }
        assertEquals(listOf("Rice", "Sugar"), rows.map { it.itemName })
        assertEquals(2, rows[0].quantity)
        assertEquals(1250.5, rows[0].weightG, 0.0)
        for (row in rows) {
            assertEquals("Fresh Mart", row.shopName)
            assertEquals("12 Market Road, Pune", row.shopAddress)
            assertEquals("+91 98220 11111", row.shopPhone)
            assertEquals("Fresh Mart", row.userName)
        }

        activity.findViewById<Button>(R.id.btn_history).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun badInputIsRefusedAndSavesNothing() {
        val activity = launch()
        activity.enter(" ", "1", "5")
        assertEquals("Please enter item name", activity.findViewById<EditText>(R.id.et_item_name).error?.toString())
        activity.enter("Rice", "two", "5")
        assertEquals("Invalid quantity", activity.findViewById<EditText>(R.id.et_quantity).error?.toString())
        activity.enter("Rice", "1", "5 kg")
        assertEquals("Invalid weight", activity.findViewById<EditText>(R.id.et_weight).error?.toString())

        shadowOf(activity.mainLooper).idle()
        assertEquals("", activity.findViewById<TextView>(R.id.tv_debug_log).text.toString())
        assertTrue(runBlocking { dao.getAllEntries() }.isEmpty())
    }
}
