package com.example.scalemanager

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dao get() = AppDatabase.getDatabase(app).weighingEntryDao()

    @After
    fun tearDown() = closeDatabase()

    private fun entry(itemName: String, time: Long) = WeighingEntry(
        itemName = itemName, quantity = 3, weightG = 12.5, shopName = "Fresh Mart",
        shopAddress = "12 Market Road, Pune", shopPhone = "+91 98220 11111", userName = "Asha",
        timestamp = Date(time)
    )

    /** HistoryActivity over these entries, once its list shows them all. */
    private fun open(vararg entries: WeighingEntry): HistoryActivity {
        runBlocking { entries.forEach { dao.insert(it) } }
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        waitFor { activity.list.childCount == entries.size && activity.emptyState.visibility != View.GONE == entries.isEmpty() }
        return activity
    }

    private val HistoryActivity.list get() = findViewById<RecyclerView>(R.id.recycler_view)
    private val HistoryActivity.emptyState get() = findViewById<TextView>(R.id.tv_empty_state)
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun listsEntriesNewestFirst() {
        val activity = open(entry("Apple", 1_700_000_000_000), entry("Banana", 1_700_000_600_000))
        assertEquals("Weighing History", activity.supportActionBar?.title)
        val first = activity.list.getChildAt(0)
        assertEquals("Banana", first.text(R.id.tv_item_name))
        assertEquals("Qty: 3", first.text(R.id.tv_quantity))
        assertEquals("Weight: 12.500 g", first.text(R.id.tv_weight))
        val format = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        assertEquals(format.format(Date(1_700_000_600_000)), first.text(R.id.tv_timestamp))
        assertEquals("Apple", activity.list.getChildAt(1).text(R.id.tv_item_name))

        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyHistoryHasNothingToExportOrDelete() {
        val activity = open()
        assertEquals(View.GONE, activity.list.visibility)
        activity.findViewById<Button>(R.id.btn_export_excel).performClick()
        assertEquals("No entries to export", ShadowToast.getTextOfLatestToast())
        activity.findViewById<Button>(R.id.btn_delete_all).performClick()
        assertEquals("No entries to delete", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteOneEntry() {
        val activity = open(entry("Apple", 1_000), entry("Banana", 2_000))
        activity.list.getChildAt(1).findViewById<Button>(R.id.btn_delete).performClick()
        confirm()
        waitFor { activity.list.childCount == 1 }
        assertEquals("Banana", activity.list.getChildAt(0).text(R.id.tv_item_name))
        assertEquals(listOf("Banana"), runBlocking { dao.getAllEntries() }.map { it.itemName })
        assertEquals("Entry deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deleteAllEntries() {
        val activity = open(entry("Apple", 1_000), entry("Banana", 2_000))
        activity.findViewById<Button>(R.id.btn_delete_all).performClick()
        confirm()
        waitFor { activity.emptyState.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.list.visibility)
        assertTrue(runBlocking { dao.getAllEntries() }.isEmpty())
        assertEquals("All entries deleted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun exportWritesCsvIntoChosenDocument() {
        val activity = open(entry("Rice, basmati", 1_700_000_000_000), entry("Dal", 1_700_000_600_000))
        activity.findViewById<Button>(R.id.btn_export_excel).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        val name = picker.getStringExtra(Intent.EXTRA_TITLE)!!
        assertTrue(name.matches(Regex("weighing_history_\\d{8}_\\d{6}\\.csv")))

        val csv = File(app.cacheDir, name).readText(Charsets.UTF_8)
        val ids = runBlocking { dao.getAllEntries() }.map { it.id }
        val date = SimpleDateFormat("dd/MM/yyyy,HH:mm:ss", Locale.getDefault())
        assertEquals(
            "ID,Date,Time,Item Name,Quantity,Weight (g),Shop Name,User\n" +
                "${ids[0]},${date.format(Date(1_700_000_600_000))},\"Dal\",3,12.5,\"Fresh Mart\",\"Asha\"\n" +
                "${ids[1]},${date.format(Date(1_700_000_000_000))},\"Rice, basmati\",3,12.5,\"Fresh Mart\",\"Asha\"\n",
            csv
        )

        val chosen = File(app.filesDir, "chosen.csv")
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(chosen)))
        assertEquals(csv, chosen.readText(Charsets.UTF_8))
        assertEquals("File saved successfully", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun entriesBetweenDatesKeepBothEnds() {
        runBlocking {
            listOf(1_000L, 2_000L, 3_000L, 4_000L).forEach { dao.insert(entry("at $it", it)) }
            val found = dao.getEntriesBetweenDates(Date(2_000), Date(3_000))
            assertEquals(listOf("at 3000", "at 2000"), found.map { it.itemName })
        }
    }
}
