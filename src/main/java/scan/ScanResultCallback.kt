/*
 * Receives BLE scan results and passes a result's RSSI to ProximityService.applyRssi only when its
 * device address matches the service's bleId, ignoring letter case.
 */
package scan

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

import io.ralnevel.dbd_key.ProximityService

class ScanResultCallback(private val service: ProximityService) : ScanCallback() {

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        if (result.device.address.equals(service.bleId, ignoreCase = true)) {
            ProximityService.applyRssi(service, result.rssi)
        }
    }
}
