/*
 * Sends one lock or unlock command for the service's current trip as an HTTP POST, run on
 * ProximityService's executor. apiBase and accessCode are read when the task runs, not when it is
 * queued. A 5xx reply or any exception sets the service's state back to UNKNOWN, so a later RSSI
 * reading can send the command again.
 */
package tasks

import android.util.Log

import io.ralnevel.dbd_key.ProximityService

import java.net.HttpURLConnection
import java.net.URL

import proximity.LockState

class CommandTask(
    private val service: ProximityService,
    private val command: String
) : Runnable {

    override fun run() {
        try {
            val connection = URL(service.apiBase + "/api/public/trip/code/" + service.accessCode + "/command")
                .openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            val bytes = ("{\"command\":\"" + command + "\"}").toByteArray(Charsets.UTF_8)
            connection.outputStream.write(bytes)
            // Reading responseCode waits for the reply within the 8 s timeouts. 4xx codes leave
            // state as it is.
            Log.i("ProximityService", "sendCommand $command → HTTP ${connection.responseCode}")
            if (connection.responseCode >= 500) service.state = LockState.UNKNOWN
            connection.disconnect()
        } catch (e: Exception) {
            Log.e("ProximityService", "sendCommand error: ${e.message}")
            service.state = LockState.UNKNOWN
        }
    }
}
