/*
 * A manual run that starts the service against a local TripApiStub, taking ble_id and access_code
 * from system properties. Each comma-separated value in the rssi property is fed to every scan
 * callback as one reading, one second apart. After each step it prints the notification text if it
 * changed, along with every request the stub logged. At the end it sends the stop action and
 * destroys the service.
 */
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

// The README's start; the readings in -Drssi stand in for the vehicle's beacon.
@RunWith(RobolectricTestRunner::class)
class ProximityStart {

    @Test
    fun run() {
        ShadowLog.stream = System.out
        val bleId = System.getProperty("ble_id", "")
        val api = TripApiStub(listOf("TRIP1"))
        val intent = Intent(RuntimeEnvironment.getApplication(), ProximityService::class.java)
            .putExtra("ble_id", bleId).putExtra("api_base", api.base)
            .putExtra("access_code", System.getProperty("access_code", "TRIP1"))
        val controller = Robolectric.buildService(ProximityService::class.java, intent).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val notifications = shadowOf(controller.get().getSystemService(NotificationManager::class.java))
        var shown: String? = null
        fun show(waitMs: Long) {
            val text = notifications.getNotification(ProximityService.notificationId).extras.getString("android.text")
            if (text != shown) println("notification: $text").also { shown = text }
            // Drains the request log, waiting up to waitMs for each next entry, so show(0) prints
            // only what has already arrived.
            while (api.requests.poll(waitMs, TimeUnit.MILLISECONDS)?.also { println("trip API: $it") } != null) {}
        }
        show(0)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val callbacks = shadowOf(adapter.bluetoothLeScanner).scanCallbacks
        for (rssi in System.getProperty("rssi", "").split(",")) {
            if (rssi.isNotBlank()) callbacks.forEach {
                // The address is upper-cased; the service's match ignores case, so any casing of
                // ble_id works.
                it.onScanResult(1, ScanResult(adapter.getRemoteDevice(bleId.uppercase()), null, rssi.trim().toInt(), 0L))
            }
            // The real sleep gives work off the main thread time to reach the stub, and idleFor
            // advances the looper clock by the same second so timed tasks fall due.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            show(0)
        }
        // A last 2 s wait per entry catches requests that arrive after the final reading.
        show(2000)
        controller.withIntent(Intent(ProximityService.actionStop)).startCommand(0, 2).destroy()
        api.stop()
    }
}
