package io.flutter.view

import android.app.NotificationChannel
import android.app.NotificationManager

object m_2 {

    fun o() {}

    fun a(): NotificationChannel =
        NotificationChannel("dbd_proximity", "Vehicle proximity", NotificationManager.IMPORTANCE_LOW)

    fun i(channel: NotificationChannel) {
        channel.description = "Vehicle lock status"
    }

    fun p(channel: NotificationChannel) {
        channel.setShowBadge(false)
    }
}
