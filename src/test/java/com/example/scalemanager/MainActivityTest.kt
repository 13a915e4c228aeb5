package com.example.scalemanager

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.example.scalemanager.network.ApiClient
import java.io.File
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("ScaleManagerPrefs", Context.MODE_PRIVATE)
    private var server: Process? = null

    @Before
    fun setUp() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-42")
    }

    @After
    fun tearDown() {
        server?.destroy()
        server?.waitFor()
    }

    /** Starts stubs/ on a copy of its data file, on the port that ApiClient calls. */
    private fun startServer() {
        val data = File.createTempFile("machines", ".tsv").apply { deleteOnExit() }
        File("stubs/machines.tsv").copyTo(data, overwrite = true)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val port = URI(ApiClient.BASE_URL).port.toString()
        val process = ProcessBuilder(java, "stubs/RegistrationServer.java", port, data.path)
            .redirectErrorStream(true).start()
        server = process
        assertTrue(process.inputStream.bufferedReader().readLine().orEmpty().contains("listening"))
    }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.register(code: String) {
        findViewById<EditText>(R.id.et_registration_code).setText(code)
        findViewById<Button>(R.id.btn_register).performClick()
    }

    @Test
    fun launchShowsDeviceIdUntilRegistered() {
        val activity = launch()
        assertEquals("device-42", activity.findViewById<TextView>(R.id.tv_device_id).text.toString())
        assertFalse(activity.isFinishing)

        prefs.edit().putBoolean("is_registered", true).commit()
        val registered = launch()
        assertTrue(registered.isFinishing)
        assertEquals(PrintActivity::class.java.name, shadowOf(registered).nextStartedActivity.component?.className)
    }

    @Test
    fun copyDeviceKey() {
        launch().findViewById<Button>(R.id.btn_copy_device_id).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("device-42", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Device key copied", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun registerSavesShopAndOpensPrintActivity() {
        startServer()
        val activity = launch()
        activity.register(" SM1001 ")
        assertFalse(activity.findViewById<Button>(R.id.btn_register).isEnabled)
        assertFalse(activity.findViewById<EditText>(R.id.et_registration_code).isEnabled)

        waitFor { activity.isFinishing }
        assertEquals(PrintActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertEquals("Device registered successfully", ShadowToast.getTextOfLatestToast())
        assertTrue(prefs.getBoolean("is_registered", false))
        assertEquals("SM1001", prefs.getString("registration_code", null))
        assertEquals("device-42", prefs.getString("device_id", null))
        assertEquals("Fresh Mart", prefs.getString("user_name", null))
        assertEquals("Fresh Mart", prefs.getString("shop_name", null))
        assertEquals("12 Market Road, Pune", prefs.getString("shop_address", null))
        assertEquals("+91 98220 11111", prefs.getString("shop_phone", null))
    }

    @Test
    fun refusalsAndErrorsAreShownAndNothingSaved() {
        val activity = launch()
        val status = activity.findViewById<TextView>(R.id.tv_status)
        val button = activity.findViewById<Button>(R.id.btn_register)

        activity.register("SM1001")
        waitFor { status.text.startsWith("Network error: ") }
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue(button.isEnabled)

        startServer()
        activity.register("SM1002")
        waitFor { status.text.toString() == "This code is already registered to another device" }
        assertTrue(button.isEnabled)

        // The server answers 400 to an empty android_id: its HTTP status message is shown.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "")
        activity.register("SM1001")
        waitFor { status.text.toString() == "Bad Request" }
        assertFalse(activity.isFinishing)
        assertFalse(prefs.contains("is_registered"))
    }

    @Test
    fun shortCodesAreRefusedBeforeAnyCall() {
        val activity = launch()
        val field = activity.findViewById<EditText>(R.id.et_registration_code)
        activity.register("   ")
        assertEquals("Please enter registration code", field.error?.toString())
        activity.register("ab")
        assertEquals("Invalid code", field.error?.toString())
        assertTrue(activity.findViewById<Button>(R.id.btn_register).isEnabled)
    }
}
