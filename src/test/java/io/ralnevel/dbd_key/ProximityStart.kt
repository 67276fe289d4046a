package io.ralnevel.dbd_key

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import java.util.concurrent.TimeUnit

import tripapi.TripApiStub

// The README's start: Robolectric starts the service, the readings in -Drssi stand in for the vehicle's beacon.
@RunWith(RobolectricTestRunner::class)
class ProximityStart {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val bleId = System.getProperty("ble_id", "")
        val code = System.getProperty("access_code", "TRIP1")
        val api = TripApiStub(System.getProperty("trips", code).split(","))
        val intent = Intent(RuntimeEnvironment.getApplication(), ProximityService::class.java)
            .putExtra("ble_id", bleId).putExtra("access_code", code).putExtra("api_base", api.base)
        val controller = Robolectric.buildService(ProximityService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
        var shown: String? = null
        fun show(waitMs: Long) {
            val text = notifications.getNotification(ProximityService.notificationId).extras.getString("android.text")
            if (text != shown) println("notification: $text").also { shown = text }
            while (api.requests.poll(waitMs, TimeUnit.MILLISECONDS)?.also { println("trip API: $it") } != null) {}
        }
        show(0)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        if (callbacks.isEmpty()) println("no scan is running")
        else for (rssi in System.getProperty("rssi", "").split(",").filter { it.isNotBlank() }) {
            val result = ScanResult(adapter.getRemoteDevice(bleId.uppercase()), null, rssi.trim().toInt(), 0L)
            callbacks.forEach { it.onScanResult(1, result) }
            Thread.sleep(1000)
            show(0)
        }
        show(2000)
        controller.withIntent(Intent(ProximityService.actionStop)).startCommand(0, 2).destroy()
        api.stop()
    }
}
