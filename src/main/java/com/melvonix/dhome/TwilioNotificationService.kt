package com.melvonix.dhome

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder
import android.os.Vibrator

/**
 * Rings and vibrates for an incoming call: started with "ringing_status" "ringing" it plays
 * R.raw.incoming in a loop, with "stop" it stops. TwilioCallActivity stops the ringing itself
 * through [vibrator] and [ringtonePlayer].
 */
class TwilioNotificationService : Service() {

    companion object {
        var vibrator: Vibrator? = null
        var ringtonePlayer: MediaPlayer? = null
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.getStringExtra("ringing_status")) {
            "ringing" -> startRinging()
            "stop" -> {
                stopRinging()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopRinging()
        super.onDestroy()
    }

    private fun startRinging() {
        stopRinging()
        ringtonePlayer = MediaPlayer.create(this, R.raw.incoming)
        ringtonePlayer?.isLooping = true
        ringtonePlayer?.start()
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        @Suppress("DEPRECATION")
        vibrator?.vibrate(longArrayOf(0, 1000, 1000), 0)
    }

    private fun stopRinging() {
        vibrator?.cancel()
        vibrator = null
        ringtonePlayer?.stop()
        ringtonePlayer?.release()
        ringtonePlayer = null
    }
}
