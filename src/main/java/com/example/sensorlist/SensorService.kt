package com.example.sensorlist

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Keeps the process in the foreground while MainSensorListActivity records, so recording goes on
 * in the background. The activity starts it with COMMAND = "START_RECORDING" and stops it with
 * stopService.
 */
class SensorService : Service() {

    companion object {
        private const val CHANNEL_ID = "sensor_record_channel"
        private const val NOTIFICATION_ID = 1002
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getStringExtra("COMMAND") == "START_RECORDING") {
            val channel = NotificationChannel(CHANNEL_ID, "传感器数据记录", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("传感器数据记录")
                .setContentText("正在记录传感器数据...")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .build()
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
