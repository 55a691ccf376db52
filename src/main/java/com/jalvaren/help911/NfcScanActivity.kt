/*
 * Runs an NFC scan screen that, while resumed, routes tag intents to itself and hands back the
 * first intent carrying NDEF messages as its result. A coroutine tied to the RESUMED state fetches
 * the adapter, enables foreground dispatch with a single-top pending intent aimed at this
 * activity, and polls every two seconds whether NFC is on to switch between the enabled and
 * disabled views. Tag intents then arrive in onNewIntent. onPause must turn dispatch off and drop
 * the adapter before the next resume sets it up again.
 */
package com.jalvaren.help911

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.jalvaren.help911.activity.BaseActivity
import com.jalvaren.help911.core.R
import com.jalvaren.help911.db.Datasource
import com.jalvaren.help911.scan.NfcUtil
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

class NfcScanActivity : BaseActivity() {

    /**
     * Set on each resume and cleared in onPause, so onPause only disables dispatch on the adapter
     * that was enabled.
     */
    var adapter: NfcAdapter? = null
    private lateinit var enabledView: View
    private lateinit var disabledView: View

    /**
     * Keeps repeated unhandled intents from stacking dialogs; the dismiss listener clears it so a
     * later intent can show one again.
     */
    private var dialogShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.nfc_scan_activity)
        enabledView = findViewById(R.id.enabled_view)
        disabledView = findViewById(R.id.disabled_view)

        // Both the disabled panel and the enable button open system NFC settings; coming back
        // resumes the activity, which reruns the setup block below.
        for (view in listOf(disabledView, findViewById<View>(R.id.enable_nfc))) {
            view.setOnClickListener {
                startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
            }
        }

        findViewById<View>(R.id.cancel_button).setOnClickListener {
            finish()
        }

        findViewById<View>(R.id.btn_back).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.header_title).apply {
            text = getString(R.string.scan_nfc)
            visibility = View.VISIBLE
        }

        lifecycleScope.launch {
            // The block is cancelled when the activity drops below RESUMED and restarted on
            // resume, so the polling loop and any pending emulation stop while paused.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                val adapter = NfcUtil.adapter(applicationContext)
                this@NfcScanActivity.adapter = adapter
                // Single top makes dispatched tags reach onNewIntent of this instance instead of
                // starting a new one; FLAG_MUTABLE on API 31+ lets the system fill in the tag
                // extras.
                val pendingIntent = PendingIntent.getActivity(
                    applicationContext,
                    9183,
                    Intent(applicationContext, NfcScanActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                    ),
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Null filters and tech lists send every discovered tag here, so onNewIntent must
                // sort out which ones it can use.
                adapter?.enableForegroundDispatch(this@NfcScanActivity, pendingIntent, null, null)

                launch {
                    // Poll the adapter state and update the views when it changes
                    flow {
                        while (true) {
                            // A null adapter reads as disabled; after distinctUntilChanged the
                            // first value always updates the views, later ones only when the state
                            // flips.
                            emit(adapter?.isEnabled == true)
                            delay(2.seconds)
                        }
                    }
                        .distinctUntilChanged()
                        .flowOn(Dispatchers.IO)
                        .collect { enabled ->
                            updateView(enabled)
                        }
                }

                // When the resource flag is set, a text/plain NDEF message built from a string
                // resource is sent through the same pending intent after four seconds, taking the
                // normal onNewIntent success path.
                if (resources.getBoolean(R.bool.emulate_nfc_result)) {
                    launch {
                        delay(4.seconds)
                        val inner = getString(R.string.emulated_nfc_result)
                        val intent = Intent("android.nfc.action.NDEF_DISCOVERED")
                        intent.putExtra(
                            "android.nfc.extra.NDEF_MESSAGES", arrayOf(
                                NdefMessage(
                                    NdefRecord.createMime("text/plain", inner.toByteArray())
                                )
                            )
                        )
                        pendingIntent.send(applicationContext, 200, intent)
                    }
                }
            }
        }

    }

    fun updateView(nfcAdapterEnabled: Boolean) {
        enabledView.visibility = if (nfcAdapterEnabled) View.VISIBLE else View.GONE
        disabledView.visibility = if (!nfcAdapterEnabled) View.VISIBLE else View.GONE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val action = intent.action
        // Only NDEF_DISCOVERED with at least one message ends the screen with RESULT_OK and the
        // whole intent as data; other actions, or a missing or empty array, fall through to the
        // popup.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val contents = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            if (contents != null && contents.isNotEmpty()) {
                setResult(Activity.RESULT_OK, intent)
                finish()
                return
            }
        }

        showNfcNotHandledPopup()
    }

    override fun onResume() {
        super.onResume()
        // Records an attempt on every resume, including returns from the NFC settings screen.
        Datasource.nfcRedirectAttemptsTracker(this).recordAttempt()
    }

    private fun showNfcNotHandledPopup() {
        if (dialogShown) return

        dialogShown = true
        AlertDialog.Builder(this@NfcScanActivity)
            .setMessage(R.string.nfc_unsupported)
            .setPositiveButton(R.string.btn_ok, null)
            .setOnDismissListener { dialogShown = false }
            .show()
    }

    override fun onPause() {
        // Dispatch must be disabled before super.onPause; clearing the field makes a second pause
        // do nothing.
        adapter?.disableForegroundDispatch(this)
        this.adapter = null
        super.onPause()
    }
}
