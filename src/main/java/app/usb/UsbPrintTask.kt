/*
 * Prints to a USB device once Android has answered the permission request. UsbPermissionReceiver
 * takes the permission broadcast and unregisters itself. If permission was granted, it starts a
 * UsbPrintTask on a new thread with no timeout. The task finds the first bulk OUT endpoint and the
 * interface that owns it, then opens the device and claims that interface. It sends all the bytes
 * in one transfer, then releases and closes, and reports open_failed, claim_failed, ok or
 * write_failed through PrintResultCallback.
 */
package app.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import callback.PrintResultCallback
import la.anniekaiydee.annie_pos_next.MainActivity

// Sends the bytes to the bulk OUT endpoint; `timeout` is bulkTransfer's (0: none).
class UsbPrintTask(
    private val complete: PrintResultCallback, private val activity: MainActivity, private val usbManager: UsbManager,
    private val device: UsbDevice, private val bytes: ByteArray, private val timeout: Int
) : Runnable {
    override fun run() {
        // This needs a bulk OUT endpoint: when it is null, no interface matches below and first
        // throws NoSuchElementException.
        val endpoint = MainActivity.findBulkOutEndpoint(device)
        // claimInterface needs an interface, so this picks the one whose endpoints include the
        // chosen endpoint.
        val usbInterface = (0 until device.interfaceCount).map(device::getInterface)
            .first { i -> (0 until i.endpointCount).any { i.getEndpoint(it) == endpoint } }
        val connection = usbManager.openDevice(device) ?: return complete.finish("open_failed")
        // Passing true forces the claim from any kernel driver. If the claim is refused, the
        // connection is closed before answering.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close()
            return complete.finish("claim_failed")
        }
        // bulkTransfer returns the count sent, or a negative number on error. Only a full send is
        // ok: 8 of 8 bytes gives ok, while 5 of 8 or -1 gives write_failed.
        val sent = connection.bulkTransfer(endpoint, bytes, 0, bytes.size, timeout)
        connection.releaseInterface(usbInterface)
        connection.close()
        complete.finish(if (sent == bytes.size) "ok" else "write_failed")
    }
}

// Takes one permission reply: prints if granted, else answers "denied".
class UsbPermissionReceiver(
    private val activity: MainActivity, private val complete: PrintResultCallback,
    private val usbManager: UsbManager, private val device: UsbDevice, private val bytes: ByteArray
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Unregistering first means this receiver handles only one reply, and later broadcasts
        // with the same action pass it by.
        activity.unregisterReceiver(this)
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
            // The transfer blocks, so it runs on a fresh thread; a timeout of 0 lets bulkTransfer
            // wait without limit.
            Thread(UsbPrintTask(complete, activity, usbManager, device, bytes, 0)).start()
        else complete.finish("denied")
    }
}
