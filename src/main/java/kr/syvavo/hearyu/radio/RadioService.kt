/*
 * Runs the radio as a foreground service and keeps one RadioEngine per channel in the shared
 * RadioRuntime. RadioService.start sends the channel id and name in an intent. onStartCommand then
 * posts the ongoing notification, goes foreground, and either keeps the running engine for the
 * same channel or releases it and builds a new one from SessionStore. The companion's release() is
 * the one teardown path: stop(), onDestroy and the engine's finish callback all call it. It stops
 * the engine, empties RadioRuntime.engine and channel, and resets the shared UI state. Every start
 * returns START_NOT_STICKY, so Android does not restart the service on its own after killing it.
 */
package kr.syvavo.hearyu.radio

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import kr.syvavo.hearyu.R
import kr.syvavo.hearyu.data.Api
import kr.syvavo.hearyu.data.SessionStore

/** 무전이 켜져 있는 동안 도는 포그라운드 서비스. 엔진 하나를 만들어 RadioRuntime에 건다. */
class RadioService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent without a channel id (or a null intent) does nothing more.
        val id = intent?.getStringExtra(EXTRA_ID) ?: return START_NOT_STICKY
        val name = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val manager = getSystemService(NotificationManager::class.java)
        // Called on every start; creating a channel whose id already exists does not add a second
        // one.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.radio_channel), NotificationManager.IMPORTANCE_LOW),
        )
        val notification = Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_radio)
            .setContentTitle(name).setContentText("무전이 켜져 있어요").setOngoing(true).build()
        // The three-argument startForeground, which takes a service type, exists only from Android
        // Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without the microphone permission the radio only listens: Android 14+ refuses a microphone service then.
            val mic = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
            // Always notification id 1, so a later start replaces the notification instead of
            // adding one.
            startForeground(
                1, notification,
                if (mic) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(1, notification)
        }
        // The same channel keeps its engine; another channel replaces it.
        if (RadioRuntime.channel?.first == id && RadioRuntime.engine != null) return START_NOT_STICKY
        // Stops and forgets any engine for another channel before the new one is created.
        release()
        val store = SessionStore(this)
        // The store values are read once here; the engine keeps these copies for its whole life.
        val engine = RadioEngine(
            this, Api(), store.serverUrl, store.deviceToken, store.generation, store.deviceId,
            id, name, store.cues,
        ) { release(); stopSelf() }
        // The engine and channel are published in RadioRuntime before start(), so the engine is
        // already reachable once it begins running.
        RadioRuntime.engine = engine
        RadioRuntime.channel = id to name
        engine.start()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        release()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "radio"
        private const val EXTRA_ID = "channel_id"
        private const val EXTRA_NAME = "channel_name"

        fun start(context: Context, channelId: String, channelName: String) {
            val intent = Intent(context, RadioService::class.java)
                .putExtra(EXTRA_ID, channelId).putExtra(EXTRA_NAME, channelName)
            // The service's onStartCommand then puts it in the foreground.
            ContextCompat.startForegroundService(context, intent)
        }

        /** 무전 끄기: 엔진을 멈추고 RadioRuntime을 비운 뒤 서비스를 내린다. */
        fun stop(context: Context) {
            // Clears RadioRuntime at once on the caller's thread, before the service is destroyed;
            // the release() in onDestroy then finds no engine and only resets the UI again.
            release()
            context.stopService(Intent(context, RadioService::class.java))
        }

        private fun release() {
            // The safe call makes release() do nothing to the engine when none is running.
            RadioRuntime.engine?.stop()
            RadioRuntime.engine = null
            RadioRuntime.channel = null
            // The radio-off state, so the next channel's screen does not show this one's name.
            RadioRuntime.ui.value = RadioUi()
        }
    }
}
