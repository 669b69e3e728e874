/*
 * Robolectric tests drive the activity through its method channels the way the Dart side would,
 * and the messenger hands each call straight to its registered handler. call sends a MethodCall
 * and runs an optional step, such as answering the USB permission request. It then idles the main
 * looper until a reply arrives. PrinterEnd records what bulk transfers send. The tests build USB
 * devices, point the built-in printer at a temp file and add a display. They then check statuses,
 * written bytes and presentation state.
 */
package la.anniekaiydee.annie_pos_next

import android.content.Intent
import android.hardware.usb.*
import android.hardware.usb.UsbConstants.*
import android.os.Parcelable
import android.view.Display
import io.flutter.plugin.common.*
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*

// The host's part, as the Dart side: calls a channel, runs `meanwhile`, then awaits the reply.
fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * This is the reply recorded for notImplemented, so the tests can tell it apart from a null
 * success.
 */
object NotImplemented

fun MainActivity.call(channel: String, method: String, arguments: Map<String, Any>? = null, meanwhile: () -> Unit = {}): Any? {
    // Unit marks that no reply has come yet, since null and false are real replies.
    var reply: Any? = Unit
    flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
        override fun success(result: Any?) {
            reply = result
        }

        override fun notImplemented() = success(NotImplemented)
    })
    // This runs after the call is sent, so a broadcast here can answer the request that the call
    // made.
    meanwhile()
    // Waits at most 500 rounds of 10 ms, about 5 s. Each round runs posted main-thread work, such
    // as runOnUiThread replies from worker threads, and then checks for a reply.
    repeat(500) {
        ShadowLooper.idleMainLooper()
        if (reply != Unit) return reply
        Thread.sleep(10)
    }
    error("no reply")
}

// `mvn test -Dtest='*Example'`; the plain test run leaves it out.
@RunWith(RobolectricTestRunner::class)
class ChannelsExample {
    @Test
    fun run() {
        val activity = launch()
        for (call in listOf("usb_printer list", "usb_printer print", "printer send", "customer_display show")) {
            val (channel, method) = call.split(" ")
            println("$call: " + activity.call(channel, method, mapOf("bytes" to "4.20\n".toByteArray(), "html" to "4.20")))
        }
    }
}

// The printer's end of a USB connection.
@Implements(UsbDeviceConnection::class)
class PrinterEnd : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint?, buffer: ByteArray, offset: Int, length: Int, timeout: Int) =
        length.also { received.write(buffer, offset, length) }

    /**
     * The bytes live in the companion because the task opens its own connection, which the test
     * cannot reach.
     */
    companion object { val received = ByteArrayOutputStream() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrinterEnd::class])
class MainActivityTest {
    private val activity = launch()
    private val bytes = "receipt\n".toByteArray()

    /**
     * Builds a device with one configuration, one interface of interfaceClass and one endpoint of
     * endpointType. Address 1 has bit 7 clear, so the endpoint is OUT.
     */
    private fun device(pid: Int, interfaceClass: Int, endpointType: Int) = UsbDevice.Builder(
        "usb$pid", 1, pid, 0, 0, 0, "Acme", null, "1", arrayOf(UsbConfiguration(1, null, 0, 0).apply {
            setInterfaces(arrayOf<Parcelable>(UsbInterface(0, 0, null, interfaceClass, 0, 0).apply {
                setEndpoints(arrayOf<Parcelable>(UsbEndpoint(1, endpointType, 64, 0)))
            }))
        }), null, false, false, false, false, false
    ).build(IUsbSerialReader.Default())

    // `granted`, where given, answers the permission request.
    private fun print(pid: Int, granted: Boolean? = null) = activity.call("usb_printer", "print", mapOf("vid" to 1, "pid" to pid, "bytes" to bytes)) {
        // This answers the request the print call made, and is left out where no request is
        // expected.
        granted?.let { activity.sendBroadcast(Intent(activity.usbPermissionAction).setPackage(activity.packageName).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, it)) }
    }

    @Test
    fun listsDevicesAndPrintsOncePermitted() {
        val usb = shadowOf(activity.getSystemService(UsbManager::class.java)!!)
        // Device pid 2 is printer class with a bulk endpoint and no permission yet; pid 3 is HID
        // with only an interrupt endpoint and is already permitted.
        usb.addOrUpdateUsbDevice(device(2, USB_CLASS_PRINTER, USB_ENDPOINT_XFER_BULK), false)
        usb.addOrUpdateUsbDevice(device(3, USB_CLASS_HID, USB_ENDPOINT_XFER_INT), true)
        // Both devices are listed, but only pid 2 has a bulk OUT endpoint, so printer and bulkOut
        // are true only for it.
        assertEquals(mapOf(2 to true, 3 to false).map { (pid, printer) ->
            mapOf("name" to "Acme", "vid" to 1, "pid" to pid, "printer" to printer, "bulkOut" to printer)
        }.toSet(), (activity.call("usb_printer", "list") as List<*>).toSet())
        // A false reply gives denied; after a true reply the bytes reach PrinterEnd.
        assertEquals("denied", print(2, false))
        assertEquals("ok", print(2, true))
        assertArrayEquals(bytes, PrinterEnd.received.toByteArray())
        // Device pid 3 is permitted but has no bulk OUT endpoint, and pid 4 is not attached.
        assertEquals("no_endpoint", print(3))
        assertEquals("not_found", print(4))
    }

    @Test
    fun builtInPrinterWritesTheBytes() {
        val send = { activity.call("printer", "send", mapOf("bytes" to bytes)) }
        // The test expects no writable /dev/printer, so printer starts as null and both available
        // and send give false.
        assertEquals(listOf(false, false), listOf(activity.call("printer", "available"), send()))
        val file = File.createTempFile("printer", null).apply { deleteOnExit() }
        // The temp file's stream takes the printer's place, so send writes there.
        activity.printer = file.outputStream()
        assertEquals(true, send())
        assertArrayEquals(bytes, file.readBytes())
        // An unknown method is answered with notImplemented.
        assertSame(NotImplemented, activity.call("printer", "reset"))
    }

    @Test
    fun customerDisplayShowsAndHidesHtml() {
        // Each call passes its own method name as the html.
        val call = { method: String -> activity.call("customer_display", method, mapOf("html" to method)) }
        assertEquals(listOf(false, false), listOf(call("available"), call("show")))
        // After an external display is added, available and show both give true.
        ShadowDisplayManager.addDisplay("", Display.TYPE_EXTERNAL)
        assertEquals(listOf(true, true), listOf(call("available"), call("show")))
        val presentation = activity.presentation!!
        // A second show keeps the same presentation and only reloads its WebView.
        activity.call("customer_display", "show", mapOf("html" to "2"))
        assertSame(presentation, activity.presentation)
        assertEquals("2", shadowOf(presentation.webView).lastLoadDataWithBaseURL.data)
        // hide answers null, dismisses the presentation and clears the field.
        assertNull(call("hide"))
        assertFalse(presentation.isShowing)
        assertNull(activity.presentation)
    }
}
