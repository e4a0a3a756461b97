package com.melvonix.dhome

import android.Manifest
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import com.melvonix.android.dhome.data.controller.DHomeAccountController
import com.melvonix.dhome.v2.dashboard.HomeFragment
import com.melvonix.android.framework.ui.media.PageProgressDialog
import com.melvonix.dhome.v2.utils.Calligrapher
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.jaeger.library.StatusBarUtil
import com.koushikdutta.async.future.FutureCallback
import com.koushikdutta.ion.Ion
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

import java.util.HashSet
import java.util.Locale

class TwilioCallActivity : DHomeBaseActivity() {

    private var progressDialog: PageProgressDialog? = null
    private var activeCall: Call? = null
    private var activeCallInvite: CallInvite? = null
    private var isAnswer: Boolean = false
    /**
     * This request code links requestPermissions in onResume to onRequestPermissionsResult.
     */
    private var AUDIO_REQUEST = 12
    private var updateReceiver: UpdateReceiver? = null

    private var loudSpeaker: Boolean = false
    private var audioRequested: Boolean = false

    companion object {
        /**
         * This holds the launching intent in a static field. It outlives the activity and is read
         * in onCreate.
         */
        var twilio_intent_data: Intent? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v2_activity_twilio_call)

        StatusBarUtil.setTransparent(this)

        // The light status bar flag exists from API 23 only. Assigning it replaces any other
        // systemUiVisibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = window.decorView
            val uiOptions = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = uiOptions
        }

        Calligrapher(this).setFont(this)

        // The invite comes from the shared intent in twilio_intent_data, not from this activity's
        // own intent. It must be set before launch, or the `!!` throws here.
        activeCallInvite = twilio_intent_data!!.getParcelableExtra("INCOMING_CALL_INVITE")

        // The caller's role is read from the client identity of the invite
        var name = "Unknown"
        // The role checks run in order and a later match overwrites an earlier one. So an identity
        // holding both "admin" and "reception" shows "Receptionist". Matching ignores case, and
        // the name stays "Unknown" when nothing matches.
        if (activeCallInvite?.from != null) {
            if (activeCallInvite?.from!!.toLowerCase().contains("guard")) {
                name = "Guard House"
            }
        }
        if (activeCallInvite?.from != null) {
            if (activeCallInvite?.from!!.toLowerCase().contains("admin")) {
                name = "Administrator"
            }
        }
        if (activeCallInvite?.from != null) {
            if (activeCallInvite?.from!!.toLowerCase().contains("reception")) {
                name = "Receptionist"
            }
        }

        // The unit is the part of the client identity before the role marker
        var unit = ""
        // Example: "client:Block_20A_guard_7" splits to "client:Block_20A", which becomes "Block
        // A". As with the name, a later marker overwrites an earlier one. Any exception leaves
        // whatever unit was already set, or "".
        try {
            if (activeCallInvite?.from != null) {
                // The marker is looked for in the lowercased identity, but the split uses the
                // identity as given.
                if (activeCallInvite?.from!!.toLowerCase().contains("_guard_")) {
                    unit = activeCallInvite?.from!!.split("_guard_")[0]
                        .replace("client:", "").replace("_20", " ")
                }
            }
            if (activeCallInvite?.from != null) {
                if (activeCallInvite?.from!!.toLowerCase().contains("_admin_")) {
                    unit = activeCallInvite?.from!!.split("_admin_")[0]
                        .replace("client:", "").replace("_20", " ")
                }
            }
            if (activeCallInvite?.from != null) {
                if (activeCallInvite?.from!!.toLowerCase().contains("_reception_")) {
                    unit = activeCallInvite?.from!!.split("_reception_")[0]
                        .replace("client:", "").replace("_20", " ")
                }
            }
        }catch (e:Exception){}

        val txtName:TextView = findViewById(R.id.txtName)
        txtName.text = name

        val txtUnit:TextView = findViewById(R.id.txtUnit)
        txtUnit.text = unit

        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Clears notification id 404 once the call screen is up.
        notificationManager.cancel(404)

        // The call starts on the earpiece: in-communication mode with the speaker off.
        loudSpeaker = false
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = false
        findViewById<ImageView>(R.id.btnSpeaker).setImageResource(R.drawable.loudspeaker_off)

        // Turning the speaker on also switches the mode to MODE_NORMAL. Turning it off restores
        // MODE_IN_COMMUNICATION.
        findViewById<LinearLayout>(R.id.layoutSpeaker).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (!loudSpeaker){
                    loudSpeaker = true
                    audioManager.mode = AudioManager.MODE_NORMAL
                    audioManager.isSpeakerphoneOn = true
                    findViewById<ImageView>(R.id.btnSpeaker).setImageResource(R.drawable.loudspeaker_on)
                } else {
                    loudSpeaker = false
                    audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                    audioManager.isSpeakerphoneOn = false
                    findViewById<ImageView>(R.id.btnSpeaker).setImageResource(R.drawable.loudspeaker_off)
                }
            }
        })

        findViewById<ImageView>(R.id.btnHangup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                reject(activeCallInvite!!)
            }
        })

        findViewById<ImageView>(R.id.btnAnswer).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // After the ringtone player is released it is set to null, so the later `?.`
                // cleanup calls do nothing.
                answer()

                val layoutSpeaker = findViewById<LinearLayout>(R.id.layoutSpeaker)
                layoutSpeaker.visibility = View.VISIBLE

                TwilioNotificationService.vibrator?.cancel()
                TwilioNotificationService.ringtonePlayer?.stop()
                TwilioNotificationService.ringtonePlayer?.release()
                TwilioNotificationService.ringtonePlayer = null

                isAnswer = true
                findViewById<ImageView>(R.id.btnAnswer).visibility = View.GONE
                findViewById<TextView>(R.id.txtStatusCalling).text =
                    getString(R.string.text_on_call)

                findViewById<Chronometer>(R.id.timer).visibility = View.VISIBLE
                // The base is reset to now, so the timer counts from the moment of answering.
                findViewById<Chronometer>(R.id.timer).base = SystemClock.elapsedRealtime()
                findViewById<Chronometer>(R.id.timer).start()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        registerReceiver()

        // A "reject" chosen before the screen opened is run once: call_status is cleared before
        // the hang-up click.
        if (LaunchActivity.RequestCode.call_status != null && LaunchActivity.RequestCode.call_status!! == "reject"){
            TwilioNotificationService.vibrator?.cancel()
            TwilioNotificationService.ringtonePlayer?.stop()
            TwilioNotificationService.ringtonePlayer?.release()
            TwilioNotificationService.ringtonePlayer = null
            LaunchActivity.RequestCode.call_status = null
            findViewById<ImageView>(R.id.btnHangup).performClick()
        } else if (!audioRequested) {
            // Otherwise the microphone permission is requested once: the permission screen itself
            // pauses and resumes this one. Answering waits for its result.
            audioRequested = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == AUDIO_REQUEST) {
            // This checks the current permission state rather than grantResults. Denial hangs up
            // the call, because it cannot carry audio.
            if (PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                )
            ) {
                showToastMessage("Permission is Denied")
                TwilioNotificationService.vibrator?.cancel()
                TwilioNotificationService.ringtonePlayer?.stop()
                TwilioNotificationService.ringtonePlayer?.release()
                TwilioNotificationService.ringtonePlayer = null
                LaunchActivity.RequestCode.call_status = null
                findViewById<ImageView>(R.id.btnHangup).performClick()
            } else {

                // A pending "answer" is run only after the permission is granted. call_status is
                // cleared first so it fires once.
                if (LaunchActivity.RequestCode.call_status != null && LaunchActivity.RequestCode.call_status!! == "answer"){
                    TwilioNotificationService.vibrator?.cancel()
                    TwilioNotificationService.ringtonePlayer?.stop()
                    TwilioNotificationService.ringtonePlayer?.release()
                    TwilioNotificationService.ringtonePlayer = null
                    LaunchActivity.RequestCode.call_status = null
                    findViewById<ImageView>(R.id.btnAnswer).performClick()
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()

        unregisterReceiver()
        // The device audio goes back to normal, with the speaker off, once the call screen is gone.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }

    private fun answer() {
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The accepted Call is kept at once, so a hang-up before it connects still ends it.
        activeCall = activeCallInvite!!.accept(this, callListener())
        // Clears notification id 92 once the invite is accepted.
        notificationManager.cancel(92)
    }

    /**
     * Back is ignored, so the screen closes only through answer, hang-up, a call end or a cancel
     * broadcast.
     */
    override fun onBackPressed() {}

    private fun reject(callInvite: CallInvite) {
        // activeCall is null until the call is answered. Before that, only the invite is rejected.
        activeCall?.disconnect()
        callInvite.reject(this)

        TwilioNotificationService.vibrator?.cancel()
        TwilioNotificationService.ringtonePlayer?.stop()
        TwilioNotificationService.ringtonePlayer?.release()
        TwilioNotificationService.ringtonePlayer = null

        finish()
    }

    private fun callListener(): Call.Listener {
        return object : Call.Listener {
            override fun onRinging(call: Call) {
            }

            override fun onConnected(call: Call) {
                activeCall = call
            }

            /**
             * Both failure and disconnect close the screen after stopping any ringtone or
             * vibration.
             */
            override fun onConnectFailure(call: Call, error: CallException) {
                String.format(Locale.US, "Call Failed: %d, %s", error.errorCode, error.message)
                showToastMessage("Call ended")

                TwilioNotificationService.vibrator?.cancel()
                TwilioNotificationService.ringtonePlayer?.stop()
                TwilioNotificationService.ringtonePlayer?.release()
                TwilioNotificationService.ringtonePlayer = null

                finish()
            }

            override fun onReconnecting(call: Call, callException: CallException) {

            }

            override fun onReconnected(call: Call) {

            }

            override fun onDisconnected(call: Call, error: CallException?) {
                if (error != null) {
                    String.format(Locale.US, "Call Disconnected: %d, %s", error.errorCode, error.message)
                }

                showToastMessage("Call ended")

                TwilioNotificationService.vibrator?.cancel()
                TwilioNotificationService.ringtonePlayer?.stop()
                TwilioNotificationService.ringtonePlayer?.release()
                TwilioNotificationService.ringtonePlayer = null

                finish()
            }

            override fun onCallQualityWarningsChanged(
                call: Call,
                currentWarnings: MutableSet<Call.CallQualityWarning>,
                previousWarnings: MutableSet<Call.CallQualityWarning>
            ) {
                // This runs only when more than one warning was previously active. It edits both
                // sets in place. Example: current {A,B} and previous {B,C} give intersection {B}.
                // Current becomes {A} (newly raised) and previous becomes {C} (cleared).
                if (previousWarnings.size > 1) {
                    val intersection = HashSet(currentWarnings)
                    currentWarnings.removeAll(previousWarnings)
                    intersection.retainAll(previousWarnings)
                    previousWarnings.removeAll(intersection)
                }
            }
        }
    }


    /**
     * The profile UUID becomes the call identity and is sent as the identity query parameter.
     */
    private fun retrieveAccessToken() {
        val UUID = DHomeAccountController.profile.uuid.toString()

        HomeFragment.TWILIO_IDENTITY = UUID

        // The dialog stays open through token fetch and registration. The error paths and
        // onRegistered dismiss it.
        progressDialog = PageProgressDialog.show(this)

        Ion.with(this)
                .load("${HomeFragment.TWILIO_ACCESS_TOKEN_SERVER_URL}?identity=${HomeFragment.TWILIO_IDENTITY}")
                .asString()
                .setCallback(object : FutureCallback<String> {
                    override fun onCompleted(e: Exception?, accessToken: String?) {
                        if (e == null) {
                            // A null body with no exception throws here.
                            HomeFragment.TWILIO_ACCESS_TOKEN = accessToken!!
                            registerForCallInvites()
                        } else {
                            showToastMessage("Error register call service. Unable to receive calls")

                            if (progressDialog != null)
                                progressDialog!!.dismiss()

                            TwilioNotificationService.vibrator?.cancel()
                            TwilioNotificationService.ringtonePlayer?.stop()
                            TwilioNotificationService.ringtonePlayer?.release()
                            TwilioNotificationService.ringtonePlayer = null

                            finish()
                        }
                    }
                })
    }

    private fun registerForCallInvites() {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        firebaseInstanceId.instanceId.addOnSuccessListener(object : OnSuccessListener<InstanceIdResult> {
            override fun onSuccess(instanceIdResult: InstanceIdResult) {
                val FCM_TOKEN = instanceIdResult.token
                // Registration pairs the access token with the FCM token, so invites for this
                // identity are delivered over FCM.
                Voice.register(
                    HomeFragment.TWILIO_ACCESS_TOKEN,
                    Voice.RegistrationChannel.FCM,
                    FCM_TOKEN,
                    registrationListener()
                )
            }
        })


    }

    private fun registrationListener(): RegistrationListener {
        return object : RegistrationListener {
            override fun onRegistered(accessToken: String, fcmToken: String) {
                if (progressDialog != null)
                    progressDialog!!.dismiss()

                // After registering, a pending "answer" or "reject" is replayed. Unlike the
                // permission path, call_status is not cleared here.
                if (LaunchActivity.RequestCode.call_status != null){
                    if (LaunchActivity.RequestCode.call_status!! == "answer"){
                        findViewById<ImageView>(R.id.btnAnswer).performClick()
                    }
                }

                if (LaunchActivity.RequestCode.call_status != null){
                    if (LaunchActivity.RequestCode.call_status!! == "reject"){
                        findViewById<ImageView>(R.id.btnHangup).performClick()
                    }
                }

            }

            override fun onError(
                registrationException: RegistrationException,
                accessToken: String,
                fcmToken: String
            ) {
                String.format(Locale.US, "Registration Error: %d, %s", registrationException.errorCode,
                    registrationException.message)

                showToastMessage("Error register call service. Unable to receive calls")
                if (progressDialog != null)
                    progressDialog!!.dismiss()

                TwilioNotificationService.vibrator?.cancel()
                TwilioNotificationService.ringtonePlayer?.stop()
                TwilioNotificationService.ringtonePlayer?.release()
                TwilioNotificationService.ringtonePlayer = null

                finish()
            }
        }
    }

    private fun registerReceiver() {
        // The null guard keeps repeated onResume calls from registering a second receiver.
        if (updateReceiver == null) {
            updateReceiver = UpdateReceiver()
            val intentFilter = IntentFilter()
            intentFilter.addAction("ACTION_CANCEL_CALL")
            registerReceiver(updateReceiver, intentFilter)
        }
    }

    /**
     * This runs only from onDestroy, so the field is not reset afterwards.
     */
    private fun unregisterReceiver() {
        if (updateReceiver != null) {
            unregisterReceiver(updateReceiver)
        }
    }

    private inner class UpdateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Only the "cancel_call" status closes the screen. Any other value, a missing extra or
            // an exception is ignored.
            if (intent != null) {
                try{
                    val action = intent.getStringExtra("status")
                    when {
                        action == "cancel_call" -> {
                            TwilioNotificationService.vibrator?.cancel()
                            TwilioNotificationService.ringtonePlayer?.stop()
                            TwilioNotificationService.ringtonePlayer?.release()
                            TwilioNotificationService.ringtonePlayer = null

                            finish()
                        }
                    }
                }
                catch (e:Exception){
                }
            }
        }
    }
}
