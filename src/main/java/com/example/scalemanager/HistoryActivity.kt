/*
 * Shows saved weighing entries in a list, lets the user delete one or all of them after a
 * confirmation dialog, and exports them as a CSV file. Every database call runs on Dispatchers.IO
 * inside coroutines of mainScope, and results come back to the main thread. There the shared
 * entries list is replaced, and updateUI picks either the list view or the empty-state text. Each
 * delete reloads the whole list from the database instead of editing it in place. Export happens
 * in two steps: a CSV is first written to the cache directory and remembered in csvFile, then a
 * document picker opens and its result callback copies that file into the chosen location.
 */
package com.example.scalemanager

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HistoryActivity : AppCompatActivity() {
    
    private lateinit var recyclerView: RecyclerView
    private lateinit var btnExportExcel: Button
    private lateinit var btnDeleteAll: Button
    private lateinit var tvEmptyState: TextView
    private lateinit var adapter: HistoryAdapter
    
    lateinit var database: AppDatabase
    /**
     * The activity owns this one list and also hands it to the adapter, so the adapter reads
     * whatever loadEntries last put here; it is only changed on the main thread.
     */
    private val entries = mutableListOf<WeighingEntry>()
    /**
     * A main-dispatched scope with its own Job; cancelling it in onDestroy stops pending loads,
     * deletes and exports so they do not touch views after the activity is gone.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Holds the last CSV written by exportToCSV; the picker callback reads it, so it must be
     * assigned before the picker launches.
     */
    private var csvFile: File? = null
    
    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. On RESULT_OK the CSV is written into the chosen document and
     * a toast shows; cancelling the picker writes and shows nothing.
     */
    private val exportExcelLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            // The picked document's Uri arrives as the result intent's data; the whole cache file
            // is read into memory and written in one call, and use closes the stream.
            result.data?.data?.let { uri ->
                contentResolver.openOutputStream(uri)?.use { it.write(csvFile!!.readBytes()) }
            }
            Toast.makeText(this, "File saved successfully", Toast.LENGTH_LONG).show()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        
        supportActionBar?.title = "Weighing History"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        
        // Views and the adapter must exist before loadEntries, because its coroutine ends in
        // updateUI, which uses them.
        initViews()
        database = AppDatabase.getDatabase(this)
        
        // The load is only queued here, so the list starts empty and is filled by updateUI after
        // onCreate returns.
        loadEntries()
        setupClickListeners()
    }
    
    private fun initViews() {
        recyclerView = findViewById(R.id.recycler_view)
        btnExportExcel = findViewById(R.id.btn_export_excel)
        btnDeleteAll = findViewById(R.id.btn_delete_all)
        tvEmptyState = findViewById(R.id.tv_empty_state)
        
        recyclerView.layoutManager = LinearLayoutManager(this)
        
        // The row callback only asks for confirmation; nothing is removed until the dialog's
        // positive button is pressed.
        adapter = HistoryAdapter(entries) { entry ->
            showDeleteConfirmation(entry)
        }
        recyclerView.adapter = adapter
    }
    
    private fun setupClickListeners() {
        btnExportExcel.setOnClickListener {
            // Checking the in-memory list keeps export from producing a file with only a header
            // row.
            if (entries.isNotEmpty()) {
                exportToCSV()
            } else {
                Toast.makeText(this, "No entries to export", Toast.LENGTH_SHORT).show()
            }
        }
        
        btnDeleteAll.setOnClickListener {
            if (entries.isNotEmpty()) {
                showDeleteAllConfirmation()
            } else {
                Toast.makeText(this, "No entries to delete", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun loadEntries() {
        mainScope.launch {
            try {
                // The query runs on the IO dispatcher, and withContext resumes on Main, so
                // clearing and refilling entries happens on the UI thread; if the query throws,
                // the old list stays as it was.
                val loadedEntries = withContext(Dispatchers.IO) {
                    database.weighingEntryDao().getAllEntries()
                }
                entries.clear()
                entries.addAll(loadedEntries)
                updateUI()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@HistoryActivity, "Error loading entries: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun updateUI() {
        if (entries.isEmpty()) {
            recyclerView.visibility = View.GONE
            tvEmptyState.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            tvEmptyState.visibility = View.GONE
            adapter.updateEntries(entries)
        }
    }
    
    private fun showDeleteConfirmation(entry: WeighingEntry) {
        AlertDialog.Builder(this)
            .setTitle("Delete Entry")
            .setMessage("Delete entry for '${entry.itemName}'?")
            .setPositiveButton("Delete") { _, _ ->
                deleteEntry(entry)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun deleteEntry(entry: WeighingEntry) {
        mainScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    database.weighingEntryDao().delete(entry)
                }
                // loadEntries starts a separate coroutine, so the toast below appears before the
                // refreshed list is shown.
                loadEntries()
                Toast.makeText(this@HistoryActivity, "Entry deleted", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@HistoryActivity, "Error deleting entry: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun showDeleteAllConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Delete All")
            .setMessage("Delete all entries? This action cannot be undone.")
            .setPositiveButton("Delete All") { _, _ ->
                deleteAllEntries()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    private fun deleteAllEntries() {
        mainScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    database.weighingEntryDao().deleteAll()
                }
                // The list is emptied by reloading from the database, not by clearing entries
                // directly.
                loadEntries()
                Toast.makeText(this@HistoryActivity, "All entries deleted", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@HistoryActivity, "Error deleting entries: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun exportToCSV() {
        mainScope.launch {
            try {
                // A copy taken on the main thread, so a reload cannot change the list mid-export.
                val snapshot = entries.toList()
                val file = withContext(Dispatchers.IO) {
                    createCSVFile(snapshot)
                }
                
                // A null result means createCSVFile caught an exception.
                if (file != null && file.exists()) {
                    csvFile = file
                    FileProvider.getUriForFile(
                        this@HistoryActivity,
                        "${packageName}.fileprovider",
                        file
                    )
                    
                    // ACTION_CREATE_DOCUMENT lets the user choose where to save; CATEGORY_OPENABLE
                    // limits the choice to locations that can be opened as a stream, and the cache
                    // file's name is offered as the default title.
                    val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "text/csv" // Using text/csv for CSV files
                        putExtra(Intent.EXTRA_TITLE, file.name)
                    }
                    // This launch comes after csvFile is assigned, since the result callback reads
                    // it.
                    exportExcelLauncher.launch(intent)
                } else {
                    Toast.makeText(this@HistoryActivity, "Failed to create CSV file", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@HistoryActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Builds the whole CSV in memory, then writes it as UTF-8 to a timestamped file in cacheDir;
     * returns that file, or null if anything throws. The formatters are created per call, so this
     * can run on the IO thread without sharing the adapter's formatter.
     */
    fun createCSVFile(rows: List<WeighingEntry>): File? {
        return try {
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            
            // Create CSV content
            val csvContent = StringBuilder()
            
            // Header row
            csvContent.append("ID,Date,Time,Item Name,Quantity,Weight (g),Shop Name,User\n")
            
            // Data rows
            rows.forEach { entry ->
                val row = StringBuilder()
                // Date and time go in two separate columns, both formatted from the same timestamp
                // with the device's default locale.
                row.append("${entry.id},")
                row.append("${dateFormat.format(entry.timestamp)},")
                row.append("${timeFormat.format(entry.timestamp)},")
                // Text fields are wrapped in quotes, with inner quotes doubled, so commas and quotes
                // inside names stay in one column. Numeric fields are left bare.
                row.append("\"${entry.itemName.replace("\"", "\"\"")}\",")
                row.append("${entry.quantity},")
                // Weight is written through toString, so 12.5 appears as 12.5 with no fixed
                // decimals, unlike the three-decimal on-screen format.
                row.append("${entry.weightG},")
                // Same quoting as the item name: a value 5" tube, brass is written as "5"" tube,
                // brass" and stays in one column.
                row.append("\"${entry.shopName.replace("\"", "\"\"")}\",")
                // The last field ends the row with a newline and no trailing comma, so each row
                // has eight fields matching the header.
                row.append("\"${entry.userName.replace("\"", "\"\"")}\"\n")
                
                csvContent.append(row)
            }
            
            // Create file
            val fileName = "weighing_history_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.csv"
            // The name is stamped to the second, so two exports within the same second get the
            // same name and the second write replaces the first file.
            val file = File(cacheDir, fileName)
            
            // use closes the writer and the stream even if write throws; the exception then
            // reaches the catch and null is returned.
            FileOutputStream(file).use { outputStream ->
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { writer ->
                    writer.write(csvContent.toString())
                }
            }
            
            file
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine still running in mainScope.
        mainScope.cancel()
    }
    
    /**
     * An inner class holding a reference to the list passed in; each update swaps that reference
     * and rebinds every row.
     */
    inner class HistoryAdapter(
        private var entries: List<WeighingEntry>,
        private val onDeleteClick: (WeighingEntry) -> Unit
    ) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
        
        private val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault())
        
        fun updateEntries(newEntries: List<WeighingEntry>) {
            entries = newEntries
            // Redraws all rows, since a reload replaces the list contents wholesale.
            notifyDataSetChanged()
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_history_entry, parent, false)
            return ViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val entry = entries[position]
            holder.bind(entry)
            
            // The listener is set on each bind because ViewHolders are recycled; the lambda
            // captures the entry for this position at bind time.
            holder.btnDelete.setOnClickListener {
                onDeleteClick(entry)
            }
        }
        
        override fun getItemCount(): Int = entries.size
        
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Views are looked up once when the holder is created, so bind only sets text.
             */
            private val tvItemName: TextView = itemView.findViewById(R.id.tv_item_name)
            private val tvQuantity: TextView = itemView.findViewById(R.id.tv_quantity)
            private val tvWeight: TextView = itemView.findViewById(R.id.tv_weight)
            private val tvTimestamp: TextView = itemView.findViewById(R.id.tv_timestamp)
            val btnDelete: Button = itemView.findViewById(R.id.btn_delete)
            
            fun bind(entry: WeighingEntry) {
                tvItemName.text = entry.itemName
                tvQuantity.text = "Qty: ${entry.quantity}"
                // Weight is shown with three decimals in the default locale, for example 12.5
                // becomes Weight: 12.500 g.
                tvWeight.text = "Weight: %.3f g".format(entry.weightG)
                tvTimestamp.text = dateFormat.format(entry.timestamp)
            }
        }
    }
    
    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back; returning true marks the event as handled.
        onBackPressed()
        return true
    }
}
