/*
 * Shows the registration screen, or skips it once registration has succeeded. On a fresh install,
 * onCreate wires up the views. The user enters a code, and validateAndRegister checks its length.
 * callRegistrationApi then sends the code and the device's Android ID through UserRepository
 * inside a coroutine. On success, the shop details from the reply are written to the shared
 * preferences file, under keys that PrintActivity reads, and the screen hands over to
 * PrintActivity. Each later launch sees the stored flag and goes straight there.
 */
package com.example.scalemanager

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.example.scalemanager.repository.UserRepository
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var etRegistrationCode: TextInputEditText
    private lateinit var btnRegister: Button
    private lateinit var btnCopyDeviceId: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView
    private lateinit var tvDeviceId: TextView
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * The public keys are read by PrintActivity from the same preferences file; the private ones
     * are used only in this class.
     */
    companion object {
        const val PREFS_NAME = "ScaleManagerPrefs"
        private const val KEY_REGISTERED = "is_registered"
        private const val KEY_REGISTRATION_CODE = "registration_code"
        private const val KEY_DEVICE_ID = "device_id"
        const val KEY_USER_NAME = "user_name"
        const val KEY_SHOP_NAME = "shop_name"
        const val KEY_SHOP_ADDRESS = "shop_address"
        const val KEY_SHOP_PHONE = "shop_phone"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Check if already registered
        val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only saveRegistrationData sets this flag, and only after the server reports success.
        val isRegistered = prefs.getBoolean(KEY_REGISTERED, false)
        
        if (isRegistered) {
            // Already registered, go directly to PrintActivity
            navigateToPrintActivity()
            // Returning here skips initViews, so the lateinit view fields stay unset on this path;
            // nothing touches them because the activity finishes at once.
            return
        }

        // Not registered, show registration screen
        initViews()
        setupWindowInsets()
    }

    private fun initViews() {
        etRegistrationCode = findViewById(R.id.et_registration_code)
        btnRegister = findViewById(R.id.btn_register)
        btnCopyDeviceId = findViewById(R.id.btn_copy_device_id)
        progressBar = findViewById(R.id.progress_bar)
        tvStatus = findViewById(R.id.tv_status)
        tvDeviceId = findViewById(R.id.tv_device_id)
        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Show the device ID
        tvDeviceId.text = getAndroidId()

        btnRegister.setOnClickListener {
            validateAndRegister()
        }

        btnCopyDeviceId.setOnClickListener {
            copyDeviceId()
        }
    }

    private fun setupWindowInsets() {
        // The padding is the system-bar inset plus the base padding on each side; for example, a
        // 63 px status bar with a 48 px base gives 111 px of top padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val basePadding = resources.getDimensionPixelSize(R.dimen.screen_padding)
            
            v.setPadding(
                systemBars.left + basePadding,
                systemBars.top + basePadding,
                systemBars.right + basePadding,
                systemBars.bottom + basePadding
            )
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
    }

    private fun validateAndRegister() {
        val registrationCode = etRegistrationCode.text.toString().trim()

        // The code is trimmed first, so input made only of spaces counts as empty.
        if (registrationCode.isEmpty()) {
            etRegistrationCode.error = "Please enter registration code"
            return
        }

        // This is only a length check: "ab" is rejected here, while "abc" goes on to the server,
        // which decides whether the code is valid.
        if (registrationCode.length < 3) {
            etRegistrationCode.error = "Invalid code"
            return
        }

        callRegistrationApi(registrationCode)
    }

    private fun callRegistrationApi(registrationCode: String) {
        // The button and the field stay disabled while the request runs, which stops a second tap
        // from sending a duplicate request; the finally block enables them again.
        showLoading(true)
        val androidId = getAndroidId()
        val repo = UserRepository()

        // Launched on lifecycleScope, so the request is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                val result = repo.register(registrationCode, androidId)

                // A null result is shown as a generic failure, while status false shows the
                // server's own message.
                if (result != null) {
                    if (result.status) {
                        // Any data field that is missing in the reply is replaced by a default
                        // inside saveRegistrationData.
                        saveRegistrationData(
                            registrationCode,
                            result.data?.shop_name,
                            result.data?.address,
                            result.data?.mobile
                        )

                        Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_SHORT).show()
                        // navigateToPrintActivity finishes this activity, but the finally block
                        // still runs afterwards and resets the loading state on these views.
                        navigateToPrintActivity()
                    } else {
                        showError(result.message)
                    }
                } else {
                    showError("Something went wrong")
                }

            } catch (e: Exception) {
                // Any exception thrown by register ends up here, and its message is shown to the
                // user as it stands.
                showError("Network error: ${e.message}")
            } finally {
                showLoading(false)
            }
        }
    }

    private fun saveRegistrationData(
        registrationCode: String,
        shopName: String?,
        shopAddress: String?,
        shopPhone: String?
    ) {
        // apply() writes to disk in the background, but the values are visible in memory at once,
        // so PrintActivity, started right after, reads them.
        sharedPreferences.edit().apply {
            putBoolean(KEY_REGISTERED, true)
            putString(KEY_REGISTRATION_CODE, registrationCode)
            putString(KEY_DEVICE_ID, getAndroidId())
            // The user name is the shop name, or "User" when the shop name is missing, whereas the
            // shop fields fall back to an empty string.
            putString(KEY_USER_NAME, shopName ?: "User")
            putString(KEY_SHOP_NAME, shopName ?: "")
            putString(KEY_SHOP_ADDRESS, shopAddress ?: "")
            putString(KEY_SHOP_PHONE, shopPhone ?: "")
            apply()
        }
    }

    /**
     * The same ID is shown on screen, sent to the server and stored under KEY_DEVICE_ID.
     */
    @SuppressLint("HardwareIds")
    private fun getAndroidId(): String {
        return Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ANDROID_ID
        )
    }

    private fun copyDeviceId() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This copies the text currently shown, which initViews filled from getAndroidId.
        val clip = ClipData.newPlainText("Acme device key", tvDeviceId.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, "Device key copied", Toast.LENGTH_SHORT).show()
    }

    private fun navigateToPrintActivity() {
        val intent = Intent(this, PrintActivity::class.java)
        startActivity(intent)
        // finish() removes this screen from the back stack, so pressing Back in PrintActivity does
        // not return to registration.
        finish()
    }

    /**
     * The status text stays visible until the next error replaces it; nothing here hides it again.
     */
    private fun showError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        tvStatus.text = message
        tvStatus.visibility = View.VISIBLE
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
        btnRegister.isEnabled = !show
        etRegistrationCode.isEnabled = !show
    }
}
