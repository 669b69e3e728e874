/*
 * Hosts the Flutter UI and the hardware it drives: the built-in printer device file, one print
 * thread and a presentation on a second display. Each of three method channels gets a
 * UsbPrinterChannelHandler built with this activity and the channel's index. The fields here are
 * the state those handlers and their tasks share.
 */
package la.anniekaiydee.annie_pos_next

import app.usb.HtmlPresentation
import app.usb.UsbPrinterChannelHandler

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import android.hardware.display.DisplayManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.os.Bundle
import java.io.File
import java.io.OutputStream
import java.util.concurrent.Executors

class MainActivity : FlutterActivity() {
    /**
     * This depends on packageName, so read it only once the activity has its context.
     */
    val usbPermissionAction get() = "$packageName.USB_PERMISSION"

    /**
     * It is null when /dev/printer is missing or not writable.
     */
    var printer: OutputStream? = null

    // One thread, so that sends to the built-in printer never overlap.
    val printerExecutor = Executors.newSingleThreadExecutor()

    /**
     * It is null while no customer display is shown.
     */
    var presentation: HtmlPresentation? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate, which calls configureFlutterEngine, so the printer is
        // set before any channel is registered.
        printer = File("/dev/printer").takeIf { it.canWrite() }?.outputStream()
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The index n tells the shared handler class which channel it serves: 0 is usb_printer, 1
        // is printer and 2 is customer_display.
        listOf("usb_printer", "printer", "customer_display").forEachIndexed { n, name ->
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, name).setMethodCallHandler(UsbPrinterChannelHandler(this, n))
        }
    }

    /**
     * This returns null when no display is in the presentation category, for example when only the
     * built-in screen exists.
     */
    fun findPresentationDisplay() = getSystemService(DisplayManager::class.java)!!
        .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()

    companion object {
        // Scans the endpoints of all interfaces in order and returns the first bulk,
        // host-to-device one. It returns null if there is none, as with an interrupt-only HID
        // device.
        fun findBulkOutEndpoint(device: UsbDevice) = (0 until device.interfaceCount).map(device::getInterface)
            .flatMap { i -> (0 until i.endpointCount).map(i::getEndpoint) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT }
    }
}
