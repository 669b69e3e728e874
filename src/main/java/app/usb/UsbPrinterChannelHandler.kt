/*
 * Bridges Flutter method calls to Android USB printing, the activity's own printer and an HTML
 * presentation on a second display. Each handler instance answers one channel: onMethodCall
 * branches first on the constructor's channel number, then on call.method, and answers
 * notImplemented for unknown methods. All state lives on the activity: its printer,
 * printerExecutor, presentation and usbPermissionAction. A USB print answers Flutter through a
 * PrintResultCallback, either at once when lookup fails, or later from a worker thread or the
 * permission receiver.
 */
package app.usb

import callback.PrintResultCallback
import task.SendBytesTask

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Build

import la.anniekaiydee.annie_pos_next.MainActivity

// Serves three method channels, chosen by `channel`: 0 = USB printers, 1 = printer send,
// anything else = the secondary (customer) display.
class UsbPrinterChannelHandler(private val activity: MainActivity, private val channel: Int) :
    MethodChannel.MethodCallHandler {
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (channel) {
            0 -> when (call.method) {
                "list" -> {
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                    // Name falls back from product name to manufacturer name to device path;
                    // printer is true if any interface has the printer class, while bulkOut is
                    // checked on its own, so a device can report printer false yet bulkOut true.
                    val list = usbManager.deviceList.values.map { device ->
                        mapOf(
                            "name" to (device.productName ?: device.manufacturerName ?: device.deviceName),
                            "vid" to device.vendorId,
                            "pid" to device.productId,
                            "printer" to (0 until device.interfaceCount).any {
                                device.getInterface(it).interfaceClass == UsbConstants.USB_CLASS_PRINTER
                            },
                            "bulkOut" to (MainActivity.findBulkOutEndpoint(device) != null)
                        )
                    }
                    result.success(list)
                }

                "print" -> {
                    // Missing vid or pid become -1, which no USB vendor or product id can equal,
                    // so the call ends in not_found; missing bytes become an empty array and are
                    // still printed.
                    val vid = call.argument<Int>("vid") ?: -1
                    val pid = call.argument<Int>("pid") ?: -1
                    val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                    val complete = PrintResultCallback(5, activity, result)
                    val action = activity.usbPermissionAction
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                    // With two attached devices sharing vid and pid, only the first one in the
                    // device map is used.
                    val device = usbManager.deviceList.values.firstOrNull { it.vendorId == vid && it.productId == pid }
                    if (device == null) {
                        complete.finish("not_found"); return
                    }
                    if (MainActivity.findBulkOutEndpoint(device) == null) {
                        complete.finish("no_endpoint"); return
                    }
                    // With permission already granted, printing runs on a new thread and the
                    // callback answers Flutter later, not this method.
                    if (usbManager.hasPermission(device)) {
                        Thread(UsbPrintTask(complete, activity, usbManager, device, bytes, 0)).start()
                        return
                    }
                    // No permission yet: wait for the permission broadcast before printing.
                    val receiver = UsbPermissionReceiver(activity, complete, usbManager, device, bytes)
                    val filter = IntentFilter(action)
                    // From Android 13 a runtime receiver must declare whether it is exported; not
                    // exported limits it to broadcasts from this app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        activity.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                    } else {
                        activity.registerReceiver(receiver, filter)
                    }
                    // From Android 12 a PendingIntent must state its mutability; mutable lets the
                    // system add the device and grant result extras to the broadcast.
                    val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0
                    // Setting the package keeps the permission broadcast inside this app; the
                    // result is answered only once the receiver gets it.
                    usbManager.requestPermission(
                        device, PendingIntent.getBroadcast(
                            activity, 0, Intent(action).setPackage(activity.packageName), flags
                        )
                    )
                }

                else -> result.notImplemented()
            }

            1 -> when (call.method) {
                "available" -> result.success(activity.printer != null)

                "send" -> {
                    val bytes = call.argument<ByteArray>("bytes") ?: ByteArray(0)
                    // Sending is queued on the activity's executor; the task answers the result.
                    activity.printerExecutor.execute(SendBytesTask(activity, bytes, result, 8))
                }

                else -> result.notImplemented()
            }

            else -> when (call.method) {
                "show" -> {
                    val html = call.argument<String>("html") ?: ""
                    var shown = false
                    // Without a presentation display the call answers false; a failed show also
                    // answers false.
                    val display = activity.findPresentationDisplay()
                    if (display != null) {
                        var presentation = activity.presentation
                        // Reuse the current presentation only if it is still showing on this display.
                        if (presentation == null || !presentation.isShowing ||
                            presentation.display.displayId != display.displayId
                        ) {
                            // The old presentation is dismissed first, and activity.presentation
                            // is set only after show succeeds, so a failed show leaves none
                            // stored.
                            presentation?.dismiss()
                            presentation = HtmlPresentation(activity, display)
                            try {
                                presentation.show()
                            } catch (e: Exception) {
                                activity.presentation = null
                                result.success(false)
                                return
                            }
                            activity.presentation = presentation
                        }
                        presentation.loadHtml(html)
                        shown = true
                    }
                    result.success(shown)
                }

                "hide" -> {
                    try {
                        activity.presentation?.dismiss()
                    } catch (e: Exception) {
                        // A failed dismiss is ignored; the presentation is dropped either way.
                    }
                    // Hide always answers success, even when nothing was shown.
                    activity.presentation = null
                    result.success(null)
                }

                "available" -> result.success(activity.findPresentationDisplay() != null)

                else -> result.notImplemented()
            }
        }
    }
}
