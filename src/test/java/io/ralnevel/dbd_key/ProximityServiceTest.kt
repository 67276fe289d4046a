/*
 * Robolectric tests that start ProximityService with an intent carrying a BLE address, a trip code
 * and the base URL of a local TripApiStub. They then push fake scan results through every scan
 * callback the service registered. The checks cover the service's lock state, its foreground
 * notification and the requests the stub logged. Time spent away is faked by moving
 * service.farSince back instead of sleeping.
 */
package io.ralnevel.dbd_key

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.TimeUnit

import proximity.LockState

import tripapi.TripApiStub

@RunWith(RobolectricTestRunner::class)
class ProximityServiceTest {

    /**
     * Upper case on purpose: start passes it in lower case, so the service has to match addresses
     * without regard to case.
     */
    private val device = "AA:BB:CC:DD:EE:01"
    private val api = TripApiStub(listOf("TRIP1"))
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner)

    @After
    fun stopApi() = api.stop()

    private fun start(bleId: String? = device.lowercase(), code: String = "TRIP1"): ProximityService {
        val intent = Intent(RuntimeEnvironment.getApplication(), ProximityService::class.java)
            .putExtra("ble_id", bleId).putExtra("access_code", code).putExtra("api_base", api.base)
        val service = Robolectric.buildService(ProximityService::class.java, intent).create().startCommand(0, 1).get()
        // Runs work the service posted to the main looper before any test checks notifications or
        // scan callbacks.
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    private fun reading(rssi: Int, address: String = device) =
        scanner.scanCallbacks.forEach { it.onScanResult(1, ScanResult(adapter.getRemoteDevice(address), null, rssi, 0L)) }

    private fun shown(service: ProximityService) = shadowOf(service.getSystemService(NotificationManager::class.java))
        .getNotification(ProximityService.notificationId).extras.getString("android.text")

    /**
     * Gives null when the stub logs no request within waitMs, so a short wait is how a test proves
     * no command was sent.
     */
    private fun answer(waitMs: Long = 5000) = api.requests.poll(waitMs, TimeUnit.MILLISECONDS)

    @Test
    fun startWatchingTrip() {
        val service = start()
        val nm = service.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("dbd_proximity").importance)
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Proximity: scanning…", notification.extras.getString("android.text"))
        assertEquals("io.flutter.embedding.android.FlutterActivity",
            shadowOf(notification.contentIntent).savedIntent.component!!.className)
        assertEquals(1, scanner.scanCallbacks.size)
        assertSame(service.binder, service.onBind(Intent()))
        // A second start with no ble_id must not register another scan callback; the count stays
        // at one.
        start(bleId = null)
        assertEquals(1, scanner.scanCallbacks.size)
    }

    @Test
    fun unlocksOnceOnApproachOfTheTripsDeviceOnly() {
        val service = start()
        // A reading from another address is ignored, so the state stays UNKNOWN.
        reading(-50, "11:22:33:44:55:66")
        assertEquals(LockState.UNKNOWN, service.state)
        // Per this test, -70 counts as near and triggers exactly one unlock request.
        reading(-70)
        assertEquals("Proximity: near — unlocked", shown(service))
        assertEquals("POST /api/public/trip/code/TRIP1/command {\"command\":\"unlock\"} -> 200", answer())
        assertEquals("unlocked", api.trips["TRIP1"])
        // A further near reading while already unlocked sends nothing more within 500 ms.
        reading(-60)
        assertNull(answer(500))
    }

    @Test
    fun locksAfterEightSecondsAwayAndMiddleReadingRestarts() {
        val service = start()
        reading(-85)
        // Shifting farSince back 8000 ms makes the far reading that follows look eight seconds
        // old.
        service.farSince -= 8000L
        // Going by the test name, -80 is a middle reading that restarts the away timer, so the -90
        // after it does not lock.
        reading(-80)
        reading(-90)
        assertEquals(LockState.UNKNOWN, service.state)
        service.farSince -= 8000L
        // Shifts farSince again, then advances the main looper clock by 8 s so timed checks run
        // and the lock goes out.
        shadowOf(Looper.getMainLooper()).idleFor(8, TimeUnit.SECONDS)
        assertEquals("Proximity: away — locked", shown(service))
        assertTrue(answer()!!.endsWith("{\"command\":\"lock\"} -> 200"))
        assertEquals("locked", api.trips["TRIP1"])
    }

    @Test
    fun apiErrorsAreLoggedAndServiceCarriesOn() {
        // NOPE is not a trip the stub knows, so the unlock gets a 404, yet the state still becomes
        // UNLOCKED.
        val service = start(code = "NOPE")
        reading(-60)
        assertTrue(answer()!!.endsWith("-> 404"))
        assertEquals(LockState.UNLOCKED, service.state)
        // With the stub stopped, the later lock request cannot reach any server.
        api.stop()
        reading(-90)
        service.farSince -= 8000L
        reading(-90)
        // Blocks until an empty task on service.executor has run before the state is read; after
        // the failed lock the state is UNKNOWN.
        service.executor.submit {}.get()
        assertEquals(LockState.UNKNOWN, service.state)
    }

    @Test
    fun stopIntentStopsServiceAndScan() {
        val service = start()
        // The stop action makes the service call stopSelf; onDestroy is then called directly so
        // the test can check the scan callback is removed and the executor shut down.
        service.onStartCommand(Intent(ProximityService.actionStop), 0, 2)
        assertTrue(shadowOf(service).isStoppedBySelf)
        service.onDestroy()
        assertTrue(scanner.scanCallbacks.isEmpty())
        assertTrue(service.executor.isShutdown)
    }
}
