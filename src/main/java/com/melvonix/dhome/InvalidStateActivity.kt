package com.melvonix.dhome

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

/**
 * Shown over the app while there is no network ("networkConnected" false) or while the app must be
 * updated ("forceUpdate" true). The base activity closes it through [instance] when the network
 * comes back.
 */
class InvalidStateActivity : Activity() {

    companion object {
        var instance: Activity? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invalid_state)
        instance = this

        val networkConnected = intent.getBooleanExtra("networkConnected", true)
        val forceUpdate = intent.getBooleanExtra("forceUpdate", false)

        val updateButton = findViewById<Button>(R.id.updateButton)
        if (forceUpdate) {
            findViewById<TextView>(R.id.invalidStateTitle).text = getString(R.string.invalid_state_update_title)
            findViewById<TextView>(R.id.invalidStateMessage).text = getString(R.string.invalid_state_update_message)
            updateButton.visibility = View.VISIBLE
            updateButton.setOnClickListener {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
                startActivity(intent)
            }
        } else if (!networkConnected) {
            findViewById<TextView>(R.id.invalidStateTitle).text = getString(R.string.invalid_state_network_title)
            findViewById<TextView>(R.id.invalidStateMessage).text = getString(R.string.invalid_state_network_message)
            updateButton.visibility = View.GONE
        }
    }

    // The screens below are stopped and no longer listen, so this screen closes itself when the network is back.
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val networkInfo = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?)?.activeNetworkInfo
            if (!this@InvalidStateActivity.intent.getBooleanExtra("forceUpdate", false) && networkInfo != null && networkInfo.isConnected) {
                DHomeBaseActivity.connectedToNetwork = true
                finish()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(networkReceiver)
    }

    override fun onBackPressed() {
        // The screen stays until the state is valid again; back leaves the app.
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (instance === this) {
            instance = null
        }
    }
}
