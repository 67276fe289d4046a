/*
 * Runs a foreground service that scans over BLE for a trip's device and turns signal strength into
 * lock and unlock commands. onStartCommand takes the trip's ids from the intent, shows the ongoing
 * notification and posts pollRunnable, which starts a scan with a ScanResultCallback that holds
 * this service. applyRssi moves state between UNLOCKED and LOCKED, updates the notification and
 * queues a CommandTask on the single-thread executor, which sends the HTTP command and may reset
 * state to UNKNOWN. onCreate creates the notification channel that buildNotification uses.
 */
package io.ralnevel.dbd_key

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.Executors

import proximity.LockState
import proximity.ProximityBinder

import scan.ScanResultCallback

import tasks.CommandTask

class ProximityService : Service() {

    companion object {
        const val actionStop: String = "io.ralnevel.dbd_key.PROXIMITY_STOP"
        const val notificationId: Int = 1001
        private const val TAG = "ProximityService"

        /**
         * Handles three bands. A reading at or above -70 unlocks at once. A reading above -85 and
         * below -70 only clears the far timer, which gives a dead band so a signal near one
         * threshold does not toggle. A reading at or below -85 must hold for 8 seconds before a
         * lock. Each command fires only on a state change, so repeated readings send one command.
         */
        fun applyRssi(service: ProximityService, rssi: Int) {
            val now = System.currentTimeMillis()
            Log.d(TAG, "RSSI=$rssi state=${service.state}")

            when {
                rssi >= -70 -> {
                    service.farSince = 0L
                    if (service.state != LockState.UNLOCKED) {
                        Log.i(TAG, "NEAR → sending unlock")
                        service.state = LockState.UNLOCKED
                        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.notify(notificationId, service.buildNotification("Proximity: near — unlocked"))
                        service.executor.execute(CommandTask(service, "unlock"))
                    }
                }
                rssi > -85 -> {
                    service.farSince = 0L
                }
                else -> {
                    // The first far reading starts the timer and schedules a recheck 8 s later, so
                    // a lock still happens if no more readings arrive. The recheck does nothing if
                    // a nearer reading has reset farSince to 0. For example, a far reading at t=0
                    // gives 0 s and no lock; the recheck at t=8000 ms gives 8 s and locks.
                    if (service.farSince == 0L) {
                        service.farSince = now
                        service.handler.postDelayed({ if (service.farSince != 0L) applyRssi(service, rssi) }, 8000L)
                    }
                    // Integer division truncates, so 7999 ms gives 7 s and no lock until a full
                    // 8000 ms have passed.
                    val elapsedSec = (now - service.farSince) / 1000L
                    if (elapsedSec >= 8L && service.state != LockState.LOCKED) {
                        Log.i(TAG, "FAR ${elapsedSec}s → sending lock")
                        service.state = LockState.LOCKED
                        val nm = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        nm.notify(notificationId, service.buildNotification("Proximity: away — locked"))
                        service.executor.execute(CommandTask(service, "lock"))
                    }
                }
            }
        }
    }

    val binder = ProximityBinder()
    var bluetoothAdapter: BluetoothAdapter? = null
    var scanning = false
    var scanCallback: ScanResultCallback? = null

    // Active trip state
    var bleId = ""
    var accessCode = ""
    var apiBase = "https://api.proximity-service.example"

    // State machine
    var state = LockState.UNKNOWN
    /**
     * Epoch millis of the first reading in the far band. 0 means not currently far, and applyRssi
     * relies on 0 as that marker.
     */
    var farSince = 0L

    /**
     * A single thread runs CommandTasks one at a time in the order they were queued, so lock and
     * unlock are sent in the order they were decided.
     */
    val executor = Executors.newSingleThreadExecutor()
    /**
     * Runs both pollRunnable and the delayed far recheck on the main thread, which is why
     * onDestroy can clear them all with one call.
     */
    val handler = Handler(Looper.getMainLooper())

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        val btManager = getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        bluetoothAdapter = btManager?.adapter

        val channel = NotificationChannel("dbd_proximity", "Vehicle proximity", NotificationManager.IMPORTANCE_LOW).apply {
            description = "Vehicle lock status"
            setShowBadge(false)
        }
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == actionStop) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A missing extra or a null intent keeps the current value.
        bleId = intent?.getStringExtra("ble_id") ?: bleId
        accessCode = intent?.getStringExtra("access_code") ?: accessCode
        apiBase = intent?.getStringExtra("api_base") ?: apiBase

        startForeground(notificationId, buildNotification("Proximity: scanning…"))
        handler.post(pollRunnable)

        Log.i(TAG, "Service started: bleId=$bleId")
        return START_STICKY
    }

    override fun onDestroy() {
        // Pending callbacks are removed first so a queued poll or far recheck cannot run during
        // teardown. shutdownNow tries to interrupt a command in flight.
        handler.removeCallbacksAndMessages(null)
        stopScan()
        executor.shutdownNow()
        super.onDestroy()
    }

    // ── Scan loop ─────────────────────────────────────────────────────────────

    // Starts a BLE scan for the trip's device if none is running
    val pollRunnable = Runnable {
        // Does nothing while a scan is flagged or no device id is set. With no adapter or scanner
        // it returns without setting scanning.
        if (!scanning && bleId.isNotEmpty()) {
            val scanner = bluetoothAdapter?.bluetoothLeScanner ?: return@Runnable
            val callback = ScanResultCallback(this)
            scanCallback = callback
            // The flag is set before startScan and rolled back on an exception, so a later poll
            // can retry.
            scanning = true
            try {
                scanner.startScan(callback)
            } catch (e: Exception) {
                Log.e(TAG, "startScan failed: ${e.message}")
                scanning = false
                scanCallback = null
            }
        }
    }

    fun stopScan() {
        // No callback means there is no scan to stop. The fields are cleared before stopScan, so a
        // failing stop still lets the service scan again.
        val cb = scanCallback ?: return
        scanning = false
        scanCallback = null
        try {
            bluetoothAdapter?.bluetoothLeScanner?.stopScan(cb)
        } catch (e: Exception) {
            // ignore
        }
    }

    // ── Notification ──────────────────────────────────────────────────────────

    fun buildNotification(text: String): Notification {
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        // Tapping opens the app's launch activity. Request code 0 with FLAG_UPDATE_CURRENT reuses
        // one PendingIntent across every notification update.
        val pi = PendingIntent.getActivity(
            this, 0, launchIntent!!,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Uses the channel created in onCreate. The notification is ongoing and low priority so
        // the status stays quiet.
        return NotificationCompat.Builder(this, "dbd_proximity")
            .setContentTitle("DBD Key")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

}
